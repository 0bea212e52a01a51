package welterel.web;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

/**
 * Reads a URL as text lines. The body is returned whatever the status, so callers judge error
 * pages themselves.
 */
public class HTTPReader {
    /**
     * One client is shared by every call. The 10 s limit covers connecting only; the 20 s request
     * timeout below covers the wait for the response.
     */
    private static final HttpClient HTTP_CLIENT =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public static List<String> readURL(String url) throws IOException, InterruptedException {
        final URI uri;
        try {
            // URI.create throws an unchecked exception on bad syntax. Rewrapping it keeps
            // IOException as the only failure callers catch.
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid URL: " + url, e);
        }

        HttpRequest request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(20))
            .GET()
            .build();

        try {
            // lines() splits on \n, \r or \r\n, so an index served with either line ending reads
            // the same.
            return HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body().lines().toList();
        } catch (IOException e) {
            // A refused connection has no message of its own.
            throw new IOException("Failed to connect to: " + url + "\nPlease, try again later.", e);
        }
    }
}
