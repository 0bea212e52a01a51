package welterel.web;

public class NetConst {
    /**
     * Base address for update requests.
     */
    public static final String SV_HOST_URL = "https://updates.example";
}
