package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A body held in memory, so it can be written more than once.
 */
public class ByteArrayHttpBody extends HttpBody {

    @NonNull
    private final byte[] content;

    public ByteArrayHttpBody(@NonNull String content, @NonNull String contentType)
            throws UnsupportedEncodingException {
        super(contentType);
        // Encoded once, so the length is the UTF-8 byte count, e.g. "é" gives 2, not 1.
        this.content = content.getBytes("UTF-8");
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public void writeTo(@NonNull OutputStream outputStream) throws IOException {
        outputStream.write(content);
    }
}
