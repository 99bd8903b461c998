package com.appspot.sohguanh.BarcodeMakerAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.appspot.sohguanh.BarcodeMakerAd.service.BatchBarcodeService;
import com.appspot.sohguanh.BarcodeMakerAd.store.BarcodeMakerStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BatchAndGalleryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * idleFor also moves the clock on 20 ms each round, so delayed posts run too; at most about 20
     * s.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void okStartsTheBatchServiceWhichWritesOnePngPerValidLine() throws Exception {
        File out = tmp.newFolder("out");
        File input = tmp.newFile("in.txt");
        // Three lines. 123 is refused for EAN-13 (format 4), so two PNGs are expected.
        Files.write(input.toPath(), "5901234123457\n123\n4006381333931\n".getBytes());
        BarcodeMultiple multiple = Robolectric.buildActivity(BarcodeMultiple.class).setup().get();
        ((TextView) multiple.findViewById(R.id.txtFolder)).setText(out.getPath());
        ((TextView) multiple.findViewById(R.id.txtFile)).setText(input.getPath());
        ((Spinner) multiple.findViewById(R.id.spinnerFormat)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        multiple.findViewById(R.id.btnMake).performClick();
        // Make first asks for confirmation; its OK starts the service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(multiple).getNextStartedService();
        assertEquals(BatchBarcodeService.BATCH_BARCODE_INTENT, sent.getAction());
        assertEquals(BatchBarcodeService.class.getName(), sent.getComponent().getClassName());
        // Robolectric records a started service without running it, so it is built here from the
        // intent that was sent.
        Robolectric.buildService(BatchBarcodeService.class, sent).create().startCommand(0, 1);
        waitFor(() -> out.list().length == 2);
        String[] names = out.list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        // The first 15 characters are the stamp, eight digits, a dash and six. The suffixes count
        // written files, 1 and 2, although the valid lines are 1 and 3.
        assertEquals("-1.png", names[0].substring(15));
        assertEquals("-2.png", names[1].substring(15));
    }

    // With no save folder the service writes into Barcodes at the storage root, even beside a
    // "Barcode" folder, and skips a line the writer refuses (CODE_128 takes no é); with the root
    // unlistable it still writes into the chosen folder.
    @Test
    public void batchServiceFindsItsFolderAndSkipsALineTheWriterRefuses() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        assertTrue(new File(root, "Barcode").mkdirs());
        assertEquals(2, runBatch("", new File(root, "Barcodes"), "A1\né\nB2\n", 2));

        File out = tmp.newFolder("out");
        assertTrue(new File(root, "Barcode").delete());
        for (File png : new File(root, "Barcodes").listFiles()) {
            png.delete();
        }
        // The storage root can only be deleted once it is empty, hence clearing Barcode and
        // Barcodes first.
        assertTrue(new File(root, "Barcodes").delete() && root.delete());
        assertEquals(1, runBatch(out.getPath(), out, "C3\n", 1));
    }

    /**
     * The bare intent carries no extras; the service takes its folder, input file and format (2)
     * from the store. Returns the file count, or 0 if the folder never appeared.
     */
    private int runBatch(String saveFolder, File folder, String lines, int expected) throws Exception {
        File input = tmp.newFile();
        Files.write(input.toPath(), lines.getBytes("UTF-8"));
        BarcodeMakerStore store = new BarcodeMakerStore(RuntimeEnvironment.getApplication());
        store.putManyBarcodeSaveFolder(saveFolder);
        store.putManyBarcodeInputFile(input.getPath());
        store.putManyBarcodeFormat(2);
        Intent intent = new Intent(BatchBarcodeService.BATCH_BARCODE_INTENT);
        Robolectric.buildService(BatchBarcodeService.class, intent).create().startCommand(0, 1);
        // list() is null until the service creates the folder.
        waitFor(() -> folder.list() != null && folder.list().length >= expected);
        return folder.list() == null ? 0 : folder.list().length;
    }

    @Test
    public void galleryListsThePngsPreviewsOneAndDeletesIt() throws Exception {
        File folder = tmp.newFolder();
        for (String name : new String[] {"a.png", "b.png"}) {
            ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name));
        }
        new File(folder, "notes.txt").createNewFile();
        new BarcodeMakerStore(RuntimeEnvironment.getApplication()).putManyBarcodeSaveFolder(folder.getPath());

        BarcodeGallery gallery = Robolectric.buildActivity(BarcodeGallery.class).setup().get();
        GridView grid = gallery.findViewById(R.id.gridView);
        // Waits until the adapter is set, both rows are laid out and the first thumbnail has
        // loaded.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 2
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.img)).getDrawable() != null);
        // Only the two PNGs are listed; notes.txt is left out.
        assertEquals(2, grid.getAdapter().getCount());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ImageSwitcher preview = gallery.findViewById(R.id.imgSelected);
        assertNotNull(((BitmapDrawable) ((ImageView) preview.getCurrentView()).getDrawable()).getBitmap());
        gallery.findViewById(R.id.imgDelete).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        // Three files before, two after: the preview's PNG is deleted from disk, and notes.txt
        // stays.
        assertEquals(2, folder.list().length);
        assertTrue(new File(folder, "notes.txt").exists());
    }
}
