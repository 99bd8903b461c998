/*
 * Maps each session to a signal file named by the session id inside one private directory,
 * creating the directory when needed. An IOException from directory creation becomes a null result
 * in openFile(MetricSession) and is ignored in delete.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

class SignalFileStore {

    @NonNull
    private final File directory;

    /* package */ SignalFileStore(@NonNull final Context context,
                                  @Nullable final File directory) {
        if (directory == null) {
            // A null directory means the app's private "com_belbelix_insights" directory is used.
            this.directory = context.getDir("com_belbelix_insights", Context.MODE_PRIVATE);
        } else {
            this.directory = directory;
        }
    }

    @NonNull
    private SignalFile openFile(@NonNull String filename) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            // Second isDirectory() covers the directory having been created in the meantime
            if (!directory.isDirectory()) {
                throw new IOException("Failure to open [" + directory + "]");
            }
        }
        // Only a handle is created here; the file itself appears on the first write.
        return new SignalFile(directory, filename);
    }

    /* package */ @Nullable
    SignalFile openFile(@NonNull MetricSession metricSession) {
        SignalFile file = null;
        try {
            // Returns null when the directory cannot be created, and callers skip their work in
            // that case.
            file = openFile(metricSession.id);
        } catch (IOException ignored) {
        }
        return file;
    }

    /* package */ void delete(@NonNull MetricSession metricSession) {
        try {
            // Deletion is skipped when the directory cannot be created.
            openFile(metricSession.id).delete();
        } catch (IOException ignored) {
        }
    }

}
