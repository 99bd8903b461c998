/*
 * Wraps one append-only file of signals. Each non-empty write() adds a single line holding a JSON
 * array of the given signals. The writer opens on the first non-empty write and stays open until
 * close(). The same file can be offered as an HTTP body for upload and deleted afterwards.
 */
package com.belbelix.sdk.insights;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.network.http.FileHttpBody;
import com.belbelix.sdk.network.http.HttpBody;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class SignalFile {

    @NonNull
    private final File file;
    /**
     * Null until the first non-empty write. The callers shown get a fresh SignalFile from
     * SignalFileStore for each write and close it afterwards.
     */
    @Nullable
    private PrintWriter writer;

    /* package */ SignalFile(@NonNull File directory, @NonNull String filename) {
        file = new File(directory, filename);
    }

    @NonNull
    private static PrintWriter openWriter(@NonNull File file) throws IOException {
        OutputStreamWriter osWriter = null;
        BufferedWriter bufWriter = null;
        try {

            // Append mode keeps the lines from earlier writes.
            osWriter = new OutputStreamWriter(new FileOutputStream(file, true),
                    Charset.defaultCharset());
            bufWriter = new BufferedWriter(osWriter);
            return new PrintWriter(bufWriter);

        } catch (Exception e) {
            // Closing the buffered writer also closes the stream writer inside it, so only the
            // outermost writer that was created is closed.
            if (bufWriter != null) {
                try {
                    bufWriter.close();
                } catch (IOException ignored) {
                }
            } else if (osWriter != null) {
                try {
                    osWriter.close();
                } catch (IOException ignored) {
                }
            }

            // After cleanup the exception goes to write(), which swallows it.
            throw e;
        }

    }

    /* package */ void close() {
        if (writer != null) {
            writer.close();
        }
    }

    /* package */ void write(@NonNull List<Signal> signals) {
        if (!signals.isEmpty()) {

            // If opening fails, the writer stays null and this batch of signals is dropped.
            try {
                if (writer == null) {
                    writer = openWriter(file);
                }
            } catch (IOException ignored) {
            }

            final JSONArray jsonArray = new JSONArray();

            for (final Signal signal : signals) {
                try {
                    // A signal that fails to serialize is skipped; the others are still written.
                    jsonArray.put(signal.toJson());
                } catch (JSONException ignored) {
                }
            }

            if (writer != null) {
                // println ends each batch with a newline, giving one JSON array per line.
                writer.println(jsonArray.toString());
            }
        }
    }

    boolean isReadable() {
        return file.exists() && file.canRead();
    }

    long getLength() {
        // File.length() returns 0 for a file that does not exist.
        return file.length();
    }

    /* package */ @Nullable
    HttpBody toHttpBody() {
        if (file.exists() && file.canRead()) {
            // The body streams the whole file as it exists on disk.
            return new FileHttpBody(file, "application/x-ampiri-signals");
        }
        return null;
    }

    boolean delete() {
        // True when the file is gone afterwards, including when it never existed.
        return !file.exists() || file.delete() || !file.exists();
    }

}
