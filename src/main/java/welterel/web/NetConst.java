package welterel.web;

public class NetConst {
    /**
     * Base address for update requests; the system property sv.host.url overrides it.
     */
    public static final String SV_HOST_URL = System.getProperty("sv.host.url", "https://updates.example");
}
