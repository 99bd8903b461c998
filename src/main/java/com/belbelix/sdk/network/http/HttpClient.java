package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Executes {@link HttpRequest}s over {@link HttpURLConnection}.
 */
public class HttpClient {

    /**
     * Applied separately to connecting and to each read. It does not limit the whole exchange.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;

    private final int timeoutMillis;

    /**
     * Whether each exchange (method, url and status code) is logged.
     */
    private final boolean logExchange;

    public HttpClient() {
        this(DEFAULT_TIMEOUT_MILLIS, false);
    }

    public HttpClient(boolean logExchange) {
        this(DEFAULT_TIMEOUT_MILLIS, logExchange);
    }

    public HttpClient(int timeoutMillis) {
        this(timeoutMillis, false);
    }

    private HttpClient(int timeoutMillis, boolean logExchange) {
        this.timeoutMillis = timeoutMillis;
        this.logExchange = logExchange;
    }

    @NonNull
    @WorkerThread
    public HttpResponse<byte[]> execute(@NonNull HttpRequest request) throws IOException {
        // The default factory reads the whole body into memory, for error status codes as well as
        // success.
        return execute(request, new ResponseContentFactory<byte[]>() {
            @NonNull
            @Override
            public ResponseContent<byte[]> create(int statusCode,
                                                  @NonNull InputStream inputStream)
                    throws IOException {
                final byte[] content = IOUtils.toByteArray(inputStream);
                return new ResponseContent<byte[]>() {
                    @Override
                    public byte[] getContent() {
                        return content;
                    }
                };
            }
        });
    }

    @NonNull
    @WorkerThread
    public <T> HttpResponse<T> execute(@NonNull HttpRequest request,
                                       @NonNull ResponseContentFactory<T> factory)
            throws IOException {
        // A malformed url throws MalformedURLException, an IOException, before any connection
        // exists.
        final HttpURLConnection connection =
                (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod(request.getHttpMethod().name());
            // Later entries of the request's headers replace earlier ones with the same name.
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            final HttpBody body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                // Set after the request headers, so the body's content type overrides any
                // Content-Type header the request carries.
                connection.setRequestProperty("Content-Type", body.getContentType());
                // Must be set before getOutputStream. The body then streams without buffering, and
                // writing a different byte count makes the write or close throw an IOException.
                connection.setFixedLengthStreamingMode(body.getContentLength());
                final OutputStream outputStream = connection.getOutputStream();
                try {
                    body.writeTo(outputStream);
                } finally {
                    outputStream.close();
                }
            }

            // Sends the request if it has not gone out yet, and blocks until the status line
            // arrives or the read timeout expires.
            final int statusCode = connection.getResponseCode();
            if (logExchange) {
                Logger.internal(request.getHttpMethod() + " " + request.getUrl() + " | Response code: "
                        + statusCode);
            }

            // For codes of 400 and above, getInputStream throws, so the body comes from
            // getErrorStream. That stream can be null when there is no body, so an empty stream
            // replaces it and factories always receive a non-null stream.
            InputStream inputStream = statusCode < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            if (inputStream == null) {
                inputStream = new ByteArrayInputStream(new byte[0]);
            }
            // The factory must consume the stream before returning, because the stream is closed
            // and the connection released right after.
            try {
                return new HttpResponse<>(statusCode,
                        factory.create(statusCode, inputStream).getContent());
            } finally {
                inputStream.close();
            }
        } finally {
            // Runs on every path, including failures while writing the body or reading the
            // response.
            connection.disconnect();
        }
    }
}
