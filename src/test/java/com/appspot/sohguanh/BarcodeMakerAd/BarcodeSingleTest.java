package com.appspot.sohguanh.BarcodeMakerAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.appspot.sohguanh.BarcodeMakerAd.store.BarcodeMakerStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BarcodeSingleTest {
    /**
     * Save folders live here, so every written PNG goes away after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private BarcodeSingle single;

    @Before
    public void open() {
        single = Robolectric.buildActivity(BarcodeSingle.class).setup().get();
    }

    /**
     * Order matters: the format is set and the looper idled before the fields are written.
     */
    private void fill(String folder, int format, String content, int width, int height) {
        ((TextView) single.findViewById(R.id.txtFolder)).setText(folder);
        ((Spinner) single.findViewById(R.id.spinnerFormat)).setSelection(format);
        // The spinner delivers its selection through the main looper, so without this idle the
        // format change would not have landed before Make.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) single.findViewById(R.id.edtContent)).setText(content);
        ((TextView) single.findViewById(R.id.edtWidth)).setText("" + width);
        ((TextView) single.findViewById(R.id.edtHeight)).setText("" + height);
    }

    /**
     * The barcode arrives asynchronously, so this polls until the view holds a new drawable, at
     * most 1000 × 20 ms = 20 s. If none comes, the old drawable is returned.
     */
    private Bitmap make() throws InterruptedException {
        ImageView img = single.findViewById(R.id.imgBarcode);
        Drawable before = img.getDrawable();
        single.findViewById(R.id.btnMake).performClick();
        for (int i = 0; i < 1000 && img.getDrawable() == before; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) img.getDrawable()).getBitmap();
    }

    /**
     * Checks only the middle row: every pixel must be white or the module colour, and more than 10
     * must be dark so a blank image fails.
     */
    private static void assertModules(Bitmap bitmap, int color) {
        int dark = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int pixel = bitmap.getPixel(x, bitmap.getHeight() / 2);
            assertTrue(pixel == Color.WHITE || pixel == color);
            dark += pixel == color ? 1 : 0;
        }
        assertTrue(dark > 10);
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void makesAQrCodeAndSavesAnEan13Png() throws Exception {
        File folder = tmp.newFolder();
        // Save needs mounted storage; the last test unmounts it to force a failure.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first image is only made, not saved, so the folder ends up holding just the EAN-13.
        fill(folder.getPath(), 6, "HELLO", 200, 200);
        Bitmap qr = make();
        assertEquals(200, qr.getWidth());
        assertEquals(200, qr.getHeight());
        assertModules(qr, Color.BLACK);

        fill(folder.getPath(), 4, "5901234123457", 200, 200);
        make();
        single.findViewById(R.id.btnSave).performClick();
        String saved = single.getString(R.string.save_barcode_success);
        // Save reports through an alert, so this polls for the success text.
        for (int i = 0; i < 1000 && !alert().equals(saved); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, folder.list().length);
        File png = folder.listFiles()[0];
        // Eight digits, a dash, six digits, then .png.
        assertTrue(png.getName().matches("\\d{8}-\\d{6}\\.png"));
        BufferedImage image = ImageIO.read(png);
        assertEquals(200, image.getWidth());
        assertEquals(200, image.getHeight());
    }

    @Test
    public void refusesMissingFolderContentAndBadEan13AndKeepsTheMatrixSize() throws Exception {
        // Each check fails before anything is drawn, so the alert is read at once. Order: empty
        // folder gives error_1, empty content error_2, a 3-digit EAN-13 error_4 with the format
        // name.
        fill("", 4, "5901234123457", 200, 200);
        single.findViewById(R.id.btnMake).performClick();
        assertEquals(single.getString(R.string.error_1), alert());
        fill("/tmp", 4, "", 200, 200);
        single.findViewById(R.id.btnMake).performClick();
        assertEquals(single.getString(R.string.error_2), alert());
        fill("/tmp", 4, "123", 200, 200);
        single.findViewById(R.id.btnMake).performClick();
        assertEquals(single.getString(R.string.error_4, "EAN_13"), alert());

        // An EAN-13 takes 104 pixels with its margin: zxing widens a 50 pixel request and the bitmap follows it.
        fill("/tmp", 4, "5901234123457", 50, 40);
        Bitmap small = make();
        assertEquals(104, small.getWidth());
        assertEquals(40, small.getHeight());
        // The bars reach the last row: y = 39 of 40.
        assertEquals(Color.BLACK, small.getPixel(4, 39));
    }

    @Test
    public void theChosenColourComesBackAndPaintsTheModules() throws Exception {
        single.findViewById(R.id.btnColor).performClick();
        Intent pick = shadowOf(single).getNextStartedActivityForResult().intent;
        // The chooser is opened with black as its starting colour.
        assertEquals(Color.BLACK, pick.getIntExtra("default_color", 0));
        Activity chooser = Robolectric.buildActivity(MyColorChooser.class, pick).setup().get();
        View root = chooser.getWindow().getDecorView();
        // The red swatch is found by its clickable ColorDrawable, not by an id.
        find(root, v -> v instanceof ImageView && v.hasOnClickListeners()
                && ((ImageView) v).getDrawable() instanceof ColorDrawable
                && ((ColorDrawable) ((ImageView) v).getDrawable()).getColor() == Color.RED).performClick();
        find(root, v -> v instanceof Button && ((Button) v).getText().toString().equals(chooser.getString(R.string.ok))).performClick();
        // The chooser hands the colour back as the result code, not in an extra.
        assertEquals(Color.RED, shadowOf(chooser).getResultCode());

        // Robolectric does not link the two activities, so the result is delivered by hand.
        shadowOf(single).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(Color.RED, ((ColorDrawable) ((ImageView) single.findViewById(R.id.imgColor)).getDrawable()).getColor());
        fill(tmp.getRoot().getPath(), 6, "HELLO", 200, 200);
        assertModules(make(), Color.RED);
    }

    /**
     * Shorter than make(): at most 250 × 20 ms = 5 s.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void zeroSizeTakesTheMatrixSizeAndCode128ContentItCannotEncodeEndsTheMake() throws Exception {
        fill(tmp.getRoot().getPath(), 6, "HELLO", 0, 0);
        // A 0 × 0 request falls back to the matrix size: 29 pixels wide for this content.
        assertEquals(29, make().getWidth());

        // Content the format cannot take ends the run: the progress dialog closes even though no
        // barcode is drawn.
        fill(tmp.getRoot().getPath(), 2, "caf\u00e9", 200, 100);
        single.findViewById(R.id.btnMake).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
    }

    @Test
    public void folderChooserOkKeepsItsStartFolderAndAFailedSaveIsReported() throws Exception {
        // The stored folder is a/b. OK on the chooser opened there leaves the path of a in the
        // field.
        File parent = tmp.newFolder("a");
        File folder = new File(parent, "b");
        folder.mkdir();
        new BarcodeMakerStore(single).putOneBarcodeSaveFolder(folder.getPath());
        single.findViewById(R.id.btnSelFolder).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(parent.getPath(), ((TextView) single.findViewById(R.id.txtFolder)).getText().toString());

        fill(folder.getPath(), 6, "HELLO", 100, 100);
        make();
        // Unmounted after Make, so only Save meets the storage check: the fail alert shows and the
        // folder stays empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        single.findViewById(R.id.btnSave).performClick();
        String failed = single.getString(R.string.save_barcode_fail);
        waitFor(() -> alert().equals(failed));
        assertEquals(failed, alert());
        assertEquals(0, folder.list().length);
    }

    /**
     * Depth-first. Returns the first view that matches, the root included, or null.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
