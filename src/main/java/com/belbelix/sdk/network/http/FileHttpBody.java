package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;

import com.belbelix.sdk.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHttpBody extends HttpBody {

    @NonNull
    private final File file;

    public FileHttpBody(@NonNull File file, @NonNull String contentType) {
        super(contentType);
        this.file = file;
    }

    @Override
    public long getContentLength() {
        // Read on each call, so the file must not change between this call and the write.
        return file.length();
    }

    @Override
    public void writeTo(@NonNull OutputStream outputStream) throws IOException {
        // The input is closed even when the copy fails. The output stream is left open for the
        // caller.
        final InputStream inputStream = new FileInputStream(file);
        try {
            IOUtils.copy(inputStream, outputStream);
        } finally {
            inputStream.close();
        }
    }
}
