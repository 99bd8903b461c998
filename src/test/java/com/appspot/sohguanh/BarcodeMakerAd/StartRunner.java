package com.appspot.sohguanh.BarcodeMakerAd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command: boots the manifest's launcher activity, lets its first frame settle, writes
 * target/start.png of its window and prints the texts drawn on it.
 * mvn -q test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    /**
     * Native graphics mode, so the saved PNG holds real rendered pixels.
     */
    @Test
    public void start() throws Exception {
        // The launcher activity is taken from the manifest, so the runner follows whatever the
        // manifest declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // One second of clock lets the first frame and any posted work settle before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the window's laid-out size; it is only known after setup and layout.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        StringBuilder texts = new StringBuilder();
        decor.draw(new TextCanvas(shot, texts));
        // Relative to the working directory, which under mvn is the project base.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.print(texts);
    }

    /** Draws as usual and notes every text drawn. */
    private static class TextCanvas extends Canvas {
        private final StringBuilder texts;

        TextCanvas(Bitmap bitmap, StringBuilder texts) {
            super(bitmap);
            this.texts = texts;
        }

        /**
         * One line per drawn text; empty ranges are skipped.
         */
        private void note(CharSequence text, int start, int end) {
            if (end > start) {
                texts.append(text, start, end).append('\n');
            }
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            // Only the drawn range is noted: index up to index + count.
            note(new String(text), index, index + count);
            super.drawText(text, index, count, x, y, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            note(text, 0, text.length());
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            note(text, start, end);
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            note(text, start, end);
            super.drawText(text, start, end, x, y, paint);
        }

        /**
         * Text runs are noted by their drawn range only, not by their wider context range.
         */
        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            note(new String(text), index, index + count);
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            note(text, start, end);
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }
    }
}
