/*
 * Downloads a URL into a file and resumes a partial file when it can. A HEAD request first learns
 * the remote size and whether the server accepts byte ranges. A GET then fetches either the whole
 * body or only the missing tail, and the body is streamed in chunks into the file at the matching
 * offset. The progress handler is called after each chunk, and the completion handler runs once
 * the file is whole, so it must be set before download is called.
 */
package welterel.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

public class HTTPFileDownloader {
    /**
     * One client with a ten-second connect timeout is shared by every downloader instance.
     */
    private static final HttpClient HTTP_CLIENT =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final int MAX_CHUNK_SIZE = 8192;

    private final DownloadProgressHandler handlerProgress;
    private Runnable handlerCompleted;

    public HTTPFileDownloader(DownloadProgressHandler hProgress) {
        this.handlerProgress = hProgress;
    }

    public void setOnDownloadCompleted(Runnable handler) {
        this.handlerCompleted = handler;
    }

    public void download(String url, Path destination) throws IOException, InterruptedException {
        final URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid URL: " + url, e);
        }

        Path parent = destination.getParent();
        if (parent != null)
            Files.createDirectories(parent);

        // The value -1 means the size is unknown, which happens when HEAD fails, returns a non-2xx
        // status or has no Content-Length.
        long fileSize = -1;
        boolean supportsRanges = false;

        HttpRequest headRequest = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(20))
            .method("HEAD", HttpRequest.BodyPublishers.noBody())
            .header("User-Agent", "OpenBatoru-Updater")
            .build();

        try {
            HttpResponse<Void> headResponse =
                HTTP_CLIENT.send(headRequest, HttpResponse.BodyHandlers.discarding());
            int statusCode = headResponse.statusCode();
            if (statusCode >= 200 && statusCode < 300) {
                HttpHeaders headers = headResponse.headers();
                fileSize = headers.firstValueAsLong("Content-Length").orElse(-1);
                supportsRanges =
                    "bytes".equalsIgnoreCase(headers.firstValue("Accept-Ranges").orElse(""));
            }
        } catch (IOException ignored) {
            // HEAD failed: continue with a plain GET of unknown size
        }

        long existingFileSize = 0;
        // A resume is tried only when the size is known and the server advertises byte ranges;
        // otherwise the file is rewritten from the start.
        if (supportsRanges && fileSize > 0 && Files.exists(destination)) {
            existingFileSize = Files.size(destination);
            if (existingFileSize == fileSize) {
                // Already fully downloaded
                if (handlerProgress != null)
                    handlerProgress.handle(fileSize, fileSize);
                if (handlerCompleted != null)
                    handlerCompleted.run();
                return;
            }
            // A local file longer than the remote one cannot be a prefix of it, so it is
            // downloaded again from zero.
            if (existingFileSize > fileSize)
                existingFileSize = 0; // corrupt or mismatch
        }

        HttpRequest.Builder getRequestBuilder = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofMinutes(2))
            .header("User-Agent", "OpenBatoru-Updater")
            .GET();

        // For example, a 300-byte local file of a 1000-byte resource sends Range bytes=300- and
        // expects 206.
        boolean attemptingResume = supportsRanges && existingFileSize > 0;
        if (attemptingResume) {
            getRequestBuilder.header("Range", "bytes=" + existingFileSize + "-");
        }

        HttpRequest getRequest = getRequestBuilder.build();
        HttpResponse<InputStream> getResponse =
            HTTP_CLIENT.send(getRequest, HttpResponse.BodyHandlers.ofInputStream());
        int statusCode = getResponse.statusCode();

        if (attemptingResume) {
            // A server that ignores Range answers 200 with the full body, so writing must restart
            // at offset zero.
            if (statusCode == 200) {
                existingFileSize = 0;
            } else if (statusCode != 206) {
                getResponse.body().close();
                throw new IOException("GET failed: " + statusCode + " for url " + url);
            }
        } else {
            if (statusCode != 200 && statusCode != 206) {
                getResponse.body().close();
                throw new IOException("GET failed: " + statusCode + " for url " + url);
            }
            if (statusCode == 206) {
                existingFileSize = 0;
            }
        }

        try (RandomAccessFile fileOutput =
                 new RandomAccessFile(destination.toFile(), "rw");
             InputStream is = getResponse.body()) {

            // Truncating first stops a longer stale file from keeping bytes past the new end.
            if (existingFileSize == 0) {
                fileOutput.setLength(0);
            }

            fileOutput.seek(existingFileSize);

            byte[] buffer = new byte[MAX_CHUNK_SIZE];
            int bytesRead;
            long downloadedSize = existingFileSize;

            while ((bytesRead = is.read(buffer)) != -1) {
                fileOutput.write(buffer, 0, bytesRead);
                // The count starts at the resume offset, so the total reported is the file's size
                // and not only this response's share.
                downloadedSize += bytesRead;
                if (handlerProgress != null)
                    handlerProgress.handle(downloadedSize, fileSize);
            }

            // The check is skipped for an unknown size; in the resume example, 300 + 700 = 1000
            // passes.
            if (fileSize > 0 && downloadedSize != fileSize) {
                throw new IOException(
                    "Incomplete download. Expected " + fileSize
                        + " bytes, got " + downloadedSize + " bytes for url " + url
                );
            }
        }
        // Any exception thrown above skips this call, so completion means the file was fully
        // written.
        if (handlerCompleted != null)
            handlerCompleted.run();
    }

    @FunctionalInterface
    public interface DownloadProgressHandler {
        /**
         * totalBytes is -1 when the size could not be learned.
         */
        void handle(long bytesDone, long totalBytes);
    }
}
