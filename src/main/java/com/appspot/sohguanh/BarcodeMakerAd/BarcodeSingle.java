/*
 * Provides a screen where the user enters barcode content, size, format, colour and an output
 * folder, renders the barcode on a background thread and saves it as a PNG on external storage.
 * The Make and Save buttons both persist the settings through savePreferences, check them with
 * validate, and then start an AsyncTask: makeBarcode fills m_bmBarcode, and saveBarcode writes
 * that same bitmap, so a save needs an earlier successful make. The spinner listener,
 * getBarcodeFormat and validate share m_selFormatPos, whose positions 0 to 7 must mean the same
 * format in all three places. Form values also survive recreation through the instance-state
 * bundle and the store. The screen also hosts five stacked ad banners, rotated by a Handler timer,
 * and loads interstitials, one of which may be shown in onDestroy.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvovik.mobileads.ads.BelvovikInterstitial;
import com.appbrain.AppBrain;
import com.appnext.ads.interstitial.Interstitial;
import com.appspot.sohguanh.BarcodeMakerAd.store.BarcodeMakerStore;
import com.appspot.sohguanh.BarcodeMakerAd.utilities.BarcodeUtil;
import com.facebook.ads.InterstitialAd;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mobfox.sdk.interstitialads.InterstitialAdListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class BarcodeSingle extends Activity
{
  /**
   * Set first thing in init; the dialogs, the menu and both tasks read strings through it, so none
   * of them may run before init.
   */
  private Resources m_resources;
  /**
   * Shared by both tasks: each onPreExecute replaces it with a new dialog and the matching
   * onPostExecute cancels whatever it holds at that point.
   */
  private ProgressDialog m_progressDialog;

  private EditText m_edtContent;
  private EditText m_edtWidth;
  private EditText m_edtHeight;
  private TextView m_txtFolder;

  private Spinner m_spinnerFormat;
  /**
   * Spinner position, not a format constant; getBarcodeFormat maps it to a format and validate
   * picks the content check by the same numbers.
   */
  private int m_selFormatPos;
  /**
   * ARGB colour of the dark modules; it is restored from the bundle or the store, replaced by
   * onActivityResult and persisted by savePreferences.
   */
  private int m_color;
  private ImageView m_imgColor;
  private Button m_btnColor;
  private Button m_btnSelFolder;
  private Button m_btnMake;
  private Button m_btnSave;
  private ImageView m_imgBarcode;

  /**
   * Last rendered barcode, or null until the first successful make; the make task recycles the old
   * one before replacing it, and the save task writes whatever it holds.
   */
  private Bitmap m_bmBarcode;

  /**
   * Read only through getStore, which reopens it when closed; onDestroy closes it.
   */
  private BarcodeMakerStore m_store;

  /**
   * Five banner containers are stacked in rlTop, and the timer keeps exactly one of them VISIBLE
   * at a time.
   */
  private RelativeLayout appNextBannerRL;
  private RelativeLayout belbelixBannerRL;
  private RelativeLayout startappBannerRL;
  private RelativeLayout belvovikBannerRL;
  private RelativeLayout facebookBannerRL;
  private AppnextBanner appNextBanner;
  private BelbelixBanner belbelixBanner;
  private StartappBanner startappBanner;
  private BelvovikBanner belvovikBanner;
  private FacebookBanner facebookBanner;
  /**
   * Drives the banner rotation; m_runnable reposts itself on m_handler, and onDestroy removes it.
   */
  private Handler m_handler;
  private Runnable m_runnable;
  /**
   * Loaded in init so that onDestroy can show one of them without waiting.
   */
  private Interstitial appNextInterstitial;
  private BelvovikInterstitial belvovikInterstitial;
  private InterstitialAd facebookInterstitial;
  private com.mobfox.sdk.interstitialads.InterstitialAd mobfoxInterstitial;

  /**
   * Opaque ARGB values; WHITE fills every pixel whose matrix bit is false.
   */
  private static final int WHITE = 0xFFFFFFFF;
  private static final int BLACK = 0xFF000000;

  /**
   * Passed to startActivityForResult and matched again in onActivityResult.
   */
  private static final int PICK_COLOR_REQUEST = 1;

  private static String TAG = BarcodeSingle.class.getSimpleName();

  /* Checks if external storage is mounted and writable */
  private boolean canGetExternalStorageWrite()
  {
    String state = Environment.getExternalStorageState();

    // Only MEDIA_MOUNTED counts as writable; a read-only mount, a removed card or a shared state
    // all return false, and the save then fails before touching files.
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  private void makeBarcode()
  {
    // onPreExecute and onPostExecute run on the UI thread, while doInBackground builds the pixel
    // array on a worker thread.
    AsyncTask<Void, Void, int[]> executeMakeBarcode = new AsyncTask<Void, Void, int[]>()
    {
      // Start as the requested size and are overwritten with the matrix's real size in
      // doInBackground, which onPostExecute then uses to build the bitmap.
      private int m_width = 100;
      private int m_height = 100;

      @Override
      protected void onPreExecute()
      {
        m_progressDialog = ProgressDialog.show(BarcodeSingle.this, null, m_resources.getString(R.string.generating_barcode));
        m_progressDialog.setIndeterminate(true);
        // Cancelling the dialog only closes it; nothing stops the task, and its onPostExecute
        // still runs and calls cancel again.
        m_progressDialog.setCancelable(true);
      }

      private BarcodeFormat getBarcodeFormat()
      {
        // Positions 0 to 7 select the formats offered by the spinner, and any other value,
        // including a negative one, falls back to QR_CODE.
        return (m_selFormatPos == 0) ? BarcodeFormat.CODABAR : (m_selFormatPos == 1) ? BarcodeFormat.CODE_39 : (m_selFormatPos == 2) ? BarcodeFormat.CODE_128 : (m_selFormatPos == 3) ? BarcodeFormat.EAN_8 : (m_selFormatPos == 4) ? BarcodeFormat.EAN_13 : (m_selFormatPos == 5) ? BarcodeFormat.ITF : (m_selFormatPos == 6) ? BarcodeFormat.QR_CODE : (m_selFormatPos == 7) ? BarcodeFormat.UPC_A : BarcodeFormat.QR_CODE;
      }

      private int getBarcodeColor()
      {
        // Read for each set bit while the pixel array is built, so the colour in effect during the
        // render is the one used.
        return m_color;
      }

      // Returns UTF-8 if any character lies outside Latin-1, otherwise null
      private String guessAppropriateEncoding(CharSequence contents)
      {
        for (int i = 0; i < contents.length(); i++)
        {
          if (contents.charAt(i) > 0xFF)
          {
            return "UTF-8";
          }
        }
        return null;
      }

      @Override
      protected int[] doInBackground(Void... uris)
      {
        try
        {
          // Blank or non-numeric text such as "" or "12a" falls back to 100; a parsed value that
          // the writer refuses, such as a negative one, is caught below as
          // IllegalArgumentException.
          m_width = Integer.parseInt(m_edtWidth.getText().toString());
        }
        catch (NumberFormatException nfe)
        {
          m_width = 100;
        }

        try
        {
          m_height = Integer.parseInt(m_edtHeight.getText().toString());
        }
        catch (NumberFormatException nfe)
        {
          m_height = 100;
        }

        // The text is encoded exactly as typed; validate has already rejected an empty string.
        String contents = m_edtContent.getText().toString();

        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // The same UTF-8 hint map is passed to every writer, whatever the format.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        BitMatrix result = null;
        boolean encodeOk = true;

        Writer writer = null;

        BarcodeFormat bcFormat = getBarcodeFormat();

        // Each format that getBarcodeFormat can return has a writer in this chain, while the
        // formats marked encodeOk = false end the task with a null result.
        try
        {
          if (bcFormat == BarcodeFormat.QR_CODE)
          {
            writer = new QRCodeWriter();
          }
          else if (bcFormat == BarcodeFormat.AZTEC)
          {
            writer = new AztecWriter();
          }
          else if (bcFormat == BarcodeFormat.CODABAR)
          {
            writer = new CodaBarWriter();
          }
          else if (bcFormat == BarcodeFormat.CODE_39)
          {
            writer = new Code39Writer();
          }
          else if (bcFormat == BarcodeFormat.CODE_93)
          {
            encodeOk = false;
          }
          else if (bcFormat == BarcodeFormat.CODE_128)
          {
            writer = new Code128Writer();
          }
          else if (bcFormat == BarcodeFormat.DATA_MATRIX)
          {
            writer = new DataMatrixWriter();
          }
          else if (bcFormat == BarcodeFormat.EAN_8)
          {
            writer = new EAN8Writer();
          }
          else if (bcFormat == BarcodeFormat.EAN_13)
          {
            writer = new EAN13Writer();
          }
          else if (bcFormat == BarcodeFormat.ITF)
          {
            writer = new ITFWriter();
          }
          else if (bcFormat == BarcodeFormat.MAXICODE)
          {
            encodeOk = false;
          }
          else if (bcFormat == BarcodeFormat.PDF_417)
          {
            writer = new PDF417Writer();
          }
          else if (bcFormat == BarcodeFormat.RSS_14)
          {
            encodeOk = false;
          }
          else if (bcFormat == BarcodeFormat.RSS_EXPANDED)
          {
            encodeOk = false;
          }
          else if (bcFormat == BarcodeFormat.UPC_A)
          {
            writer = new UPCAWriter();
          }
          else if (bcFormat == BarcodeFormat.UPC_E)
          {
            encodeOk = false;
          }
          else if (bcFormat == BarcodeFormat.UPC_EAN_EXTENSION)
          {
            encodeOk = false;
          }

          if (encodeOk)
          {
            // Content the format cannot carry raises WriterException or IllegalArgumentException;
            // both are caught below, and the task then returns null, so the screen keeps its old
            // image and shows no message.
            result = writer.encode(contents, bcFormat, m_width, m_height, hints);
          }
        }
        catch (WriterException writerException)
        {
          encodeOk = false;
        }
        catch (IllegalArgumentException illegalArgumentException)
        {
          encodeOk = false;
        }

        // Convert the bit matrix into coloured pixels on a white background
        int[] pixels = null;
        if (encodeOk)
        {
          // The matrix size can differ from the requested size, so the real dimensions are copied
          // back into m_width and m_height for onPostExecute.
          int width = result.getWidth();
          int height = result.getHeight();
          m_width = width;
          m_height = height;
          pixels = new int[width * height];
          for (int y = 0; y < height; y++)
          {
            // Pixels are stored row-major: with width 200, the pixel at x = 5, y = 2 lands at
            // index 2 * 200 + 5 = 405, matching the stride passed to setPixels.
            int offset = y * width;
            for (int x = 0; x < width; x++)
            {
              pixels[offset + x] = result.get(x, y) ? getBarcodeColor() : WHITE;
            }
          }
          // The array is never null at this point, so this is false only when the matrix has zero
          // width or height.
          encodeOk = (pixels != null && pixels.length > 0) ? true : false;
        }

        return (encodeOk) ? pixels : null;
      }

      @Override
      protected void onPostExecute(int[] pixels)
      {
        // Runs whether or not encoding worked, so the dialog always closes.
        m_progressDialog.cancel();

        // A null array means the encoding failed; the previous bitmap and image stay as they were.
        if (pixels != null && pixels.length > 0)
        {
          if (m_bmBarcode != null)
          {
            // Frees the old bitmap's pixel memory; the ImageView gets the new bitmap right after,
            // so it never draws the recycled one.
            m_bmBarcode.recycle();
          }

          // The bitmap takes the matrix's size, which doInBackground left in m_width and m_height,
          // so setPixels reads rows m_width pixels apart as the array was built.
          m_bmBarcode = Bitmap.createBitmap(m_width, m_height, Bitmap.Config.ARGB_8888);
          m_bmBarcode.setPixels(pixels, 0, m_width, 0, 0, m_width, m_height);
          m_imgBarcode.setImageBitmap(m_bmBarcode);
        }
      }
    };

    executeMakeBarcode.execute();
  }

  private void saveBarcode()
  {
    AsyncTask<Void, Void, Boolean> executeSaveBarcode = new AsyncTask<Void, Void, Boolean>()
    {
      @Override
      protected void onPreExecute()
      {
        m_progressDialog = ProgressDialog.show(BarcodeSingle.this, null, m_resources.getString(R.string.saving));
        m_progressDialog.setIndeterminate(true);
        m_progressDialog.setCancelable(true);
      }

      // Returns false when storage is not writable, when there is no bitmap yet, when the default
      // folder cannot be created and no other folder is stored, or when writing throws; otherwise
      // it returns true.
      private boolean writeBarcode()
      {
        boolean isWrite = true;

        if (!canGetExternalStorageWrite())
        {
          isWrite = false;
        }

        else if (m_bmBarcode == null)
        {
          isWrite = false;
        }

        else
        {
          try
          {
            File picFolder = null;

            boolean foundBCFolder = false;

            // The default Barcodes folder sits directly in the external storage root.
            File rootPath = Environment.getExternalStorageDirectory();

            // List entries in the external storage root whose names start with "barcode"
            File[] filelist = rootPath.listFiles(new FilenameFilter()
            {
              public boolean accept(File dir, String filename)
              {
                // Accepts names that begin with "Barcode" or "barcode", so "Barcodes", "barcodes"
                // and "barcode_old" all pass; files pass too, but only directories count below.
                return (filename.startsWith("Barcodes") || filename.startsWith("Barcode") || filename.startsWith("barcodes") || filename.startsWith("barcode"));
              }
            });

            // listFiles returns null when the root cannot be listed, and that case is handled the
            // same as finding no match.
            if (filelist != null)
            {
              for (File file : filelist)
              {
                // A matching directory of any of these names sets the flag, and folder creation is
                // then skipped.
                if (file.isDirectory())
                {
                  foundBCFolder = true;
                }
              }
            }

            if (!foundBCFolder)
            {
              // No such directory so create it
              picFolder = new File(rootPath + File.separator + "Barcodes");
              // mkdir creates only the last path element and returns false when it cannot, in
              // which case the save stops before any file is written unless another folder is set.
              foundBCFolder = picFolder.mkdir();
              if (!foundBCFolder && "".equals(getStore().getOneBarcodeSaveFolder()))
              {
                return false;
              }
            }

            // Create file name based on the current timestamp in default locale
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
            String filename = formatter.format(Calendar.getInstance().getTime()) + ".png";

            // Check if user specifies any other folder
            String saveFolder = getStore().getOneBarcodeSaveFolder();

            File path = null;
            // A folder chosen by the user takes precedence; a null or empty stored value means the
            // default Barcodes folder in the root.
            if (saveFolder != null && !"".equalsIgnoreCase(saveFolder))
            {
              path = new File(saveFolder, filename);
            }
            else
            {
              path = new File(rootPath + File.separator + "Barcodes", filename);
            }

            if (m_bmBarcode != null)
            {
              // FileOutputStream throws FileNotFoundException when the target folder is missing or
              // not writable, and that becomes a failed save.
              FileOutputStream fos = new FileOutputStream(path);
              // PNG is lossless, so the quality value of 100 has no effect on the output.
              m_bmBarcode.compress(Bitmap.CompressFormat.PNG, 100, fos);
              fos.close();
            }

            // Let the media scanner pick up the new file
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
              sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(path)));
            }
            else
            {
              MediaScannerConnection.scanFile(BarcodeSingle.this, new String[]{path.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener()
              {
                @Override
                public void onScanCompleted(String path, Uri uri)
                {
                }
              });
            }
          }
          catch (FileNotFoundException fnfe)
          {
            // Both failures leave isWrite false, which produces the failure message in
            // onPostExecute.
            isWrite = false;
          }
          catch (IOException ioe)
          {
            isWrite = false;
          }
        }

        return isWrite;
      }

      @Override
      protected Boolean doInBackground(Void... uris)
      {
        return writeBarcode();
      }

      @Override
      protected void onPostExecute(Boolean result)
      {
        // Closes the progress dialog before showing the result, which must be acknowledged with OK
        // because it is not cancelable.
        m_progressDialog.cancel();

        AlertDialog.Builder alert = new AlertDialog.Builder(BarcodeSingle.this);
        alert.setTitle(m_resources.getString(R.string.app_name));
        alert.setMessage(m_resources.getString(result ? R.string.save_barcode_success : R.string.save_barcode_fail));
        alert.setCancelable(false);
        alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });
        alert.show();
      }
    };

    executeSaveBarcode.execute();
  }

  private BarcodeMakerStore getStore()
  {
    // A missing or closed store is replaced by a new instance, so code that runs after onDestroy
    // has closed it still gets a usable store.
    if (m_store == null || !m_store.isOpen())
    {
      m_store = new BarcodeMakerStore(this);
    }

    return m_store;
  }

  private void savePreferences()
  {
    // Save folder, size, format and colour
    String txtFolder = m_txtFolder.getText().toString();
    // An empty folder field is not written, so any folder already stored stays in place.
    if (txtFolder != null && txtFolder.length() > 0)
    {
      getStore().putOneBarcodeSaveFolder(txtFolder);
    }

    // Width and height are stored only when they parse as integers; bad input leaves the stored
    // values unchanged and goes unreported here.
    try
    {
      int width = Integer.parseInt(m_edtWidth.getText().toString());
      getStore().putOneBarcodeWidth(width);
    }
    catch (NumberFormatException nfe)
    {
    }

    try
    {
      int height = Integer.parseInt(m_edtHeight.getText().toString());
      getStore().putOneBarcodeHeight(height);
    }
    catch (NumberFormatException nfe)
    {
    }

    // Format and colour are always written; since savePreferences runs before validate, settings
    // are kept even when validation then fails.
    getStore().putOneBarcodeFormat(m_selFormatPos);
    getStore().putOneBarcodeColor(m_color);
  }

  /**
   * Checks the folder, then the content, then the format-specific content rule, and stops at the
   * first failure with one dialog and a false result; only when all of these pass does it return
   * true.
   */
  private boolean validate()
  {
    boolean valid = false;

    String txtFolder = m_txtFolder.getText().toString();
    // Both Make and Save call this, so a folder must be set even to only render a barcode.
    if (txtFolder == null || txtFolder.length() == 0)
    {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setTitle(m_resources.getString(R.string.app_name));
      alert.setMessage(m_resources.getString(R.string.error_1));
      alert.setCancelable(false);
      alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      });
      alert.show();
    }
    else
    {
      String content = m_edtContent.getText().toString();
      if (content == null || content.length() == 0)
      {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(m_resources.getString(R.string.app_name));
        alert.setMessage(m_resources.getString(R.string.error_2));
        alert.setCancelable(false);
        alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });
        alert.show();
      }
      else
      {
        // Check barcode content text based on format
        if (m_selFormatPos == 0) // CODABAR
        {
          if (!BarcodeUtil.checkCODABAR(content))
          {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(m_resources.getString(R.string.app_name));
            alert.setMessage(String.format(m_resources.getString(R.string.error_4), "CODABAR"));
            alert.setCancelable(false);
            alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            });
            alert.show();

            // valid is still false at this point, so each early return reports failure.
            return valid;
          }
        }
        else if (m_selFormatPos == 1) // CODE_39
        {
          if (!BarcodeUtil.checkCODE_39(content))
          {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(m_resources.getString(R.string.app_name));
            alert.setMessage(String.format(m_resources.getString(R.string.error_4), "CODE_39"));
            alert.setCancelable(false);
            alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            });
            alert.show();

            return valid;
          }
        }
        else if (m_selFormatPos == 2) // CODE_128
        {
          // No content check
        }
        else if (m_selFormatPos == 3) // EAN_8
        {
          if (!BarcodeUtil.checkEAN_8(content))
          {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(m_resources.getString(R.string.app_name));
            alert.setMessage(String.format(m_resources.getString(R.string.error_4), "EAN_8"));
            alert.setCancelable(false);
            alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            });
            alert.show();

            return valid;
          }
        }
        else if (m_selFormatPos == 4) // EAN_13
        {
          if (!BarcodeUtil.checkEAN_13(content))
          {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(m_resources.getString(R.string.app_name));
            alert.setMessage(String.format(m_resources.getString(R.string.error_4), "EAN_13"));
            alert.setCancelable(false);
            alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            });
            alert.show();

            return valid;
          }
        }
        else if (m_selFormatPos == 5) // ITF
        {
          if (!BarcodeUtil.checkITF(content))
          {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(m_resources.getString(R.string.app_name));
            alert.setMessage(String.format(m_resources.getString(R.string.error_4), "ITF"));
            alert.setCancelable(false);
            alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            });
            alert.show();

            return valid;
          }
        }
        else if (m_selFormatPos == 6) // QR_CODE
        {

        }
        else if (m_selFormatPos == 7) // UPC_A
        {
          if (!BarcodeUtil.checkUPC_A(content))
          {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(m_resources.getString(R.string.app_name));
            alert.setMessage(String.format(m_resources.getString(R.string.error_4), "UPC_A"));
            alert.setCancelable(false);
            alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            });
            alert.show();

            return valid;
          }
        }

        // Reached only when the selected format's check passed or there was no check to run.
        valid = true;
      }
    }

    return valid;
  }

  /**
   * Resources and the store are fetched first because every later step reads strings or saved
   * settings through them.
   */
  private void init(Bundle savedInstanceState)
  {
    m_resources = getResources();
    m_store = getStore();

    m_scrollView = (ScrollView) findViewById(R.id.scrollView);

    int orientation = m_resources.getConfiguration().orientation;

    //Build the UI

    m_txtFolder = (TextView) findViewById(R.id.txtFolder);

    m_edtContent = (EditText) findViewById(R.id.edtContent);

    m_edtWidth = (EditText) findViewById(R.id.edtWidth);
    m_edtHeight = (EditText) findViewById(R.id.edtHeight);

    m_spinnerFormat = (Spinner) findViewById(R.id.spinnerFormat);
    // Spinner positions index this string array, and these are the positions stored in
    // m_selFormatPos.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_view, m_resources.getStringArray(R.array.barcode_format));
    adapter.setDropDownViewResource(R.layout.spinner_view_dropdown);
    m_spinnerFormat.setAdapter(adapter);

    m_imgColor = (ImageView) findViewById(R.id.imgColor);

    m_imgBarcode = (ImageView) findViewById(R.id.imgBarcode);

    // A bundle means the activity is being recreated, so the form is restored from the keys
    // written in onSaveInstanceState rather than from the store.
    if (savedInstanceState != null)
    {
      m_txtFolder.setText(savedInstanceState.getString("m_txtFolder"));
      m_edtContent.setText(savedInstanceState.getString("m_edtContent"));
      m_edtWidth.setText(savedInstanceState.getString("m_edtWidth"));
      m_edtHeight.setText(savedInstanceState.getString("m_edtHeight"));

      m_selFormatPos = savedInstanceState.getInt("m_selFormatPos");
      m_spinnerFormat.setSelection(m_selFormatPos);

      m_color = savedInstanceState.getInt("m_color");
      m_imgColor.setImageDrawable(new ColorDrawable(m_color));
    }
    else
    {
      // A fresh start fills the form from the stored settings, turning the integer width and
      // height into text for the fields.
      m_txtFolder.setText(getStore().getOneBarcodeSaveFolder());
      m_edtWidth.setText("" + getStore().getOneBarcodeWidth());
      m_edtHeight.setText("" + getStore().getOneBarcodeHeight());

      m_selFormatPos = getStore().getOneBarcodeFormat();
      m_spinnerFormat.setSelection(m_selFormatPos);

      m_color = getStore().getOneBarcodeColor();
      m_imgColor.setImageDrawable(new ColorDrawable(m_color));
    }

    // The listener is attached after the restored selection is set; if it fires for that item, it
    // writes back the same position.
    m_spinnerFormat.setOnItemSelectedListener(new SelectedDropDown(this, 0));

    m_btnSelFolder = (Button) findViewById(R.id.btnSelFolder);
    m_btnSelFolder.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Folder-only mode; the chosen folder is shown and stored at once, without waiting for
        // Make or Save.
        FileChooserDialog fileChooserDialog = new FileChooserDialog(BarcodeSingle.this);
        fileChooserDialog.setFolderOnly(true);
        fileChooserDialog.setOnFileSelectedListener(new FileChooserDialog.FileSelectedListener()
        {
          public void fileSelected(FileChooserDialog.FileSelectedEvent obj)
          {
            /* Folder selected, now save to store */
            m_txtFolder.setText(obj.getSelectedFile());
            getStore().putOneBarcodeSaveFolder(obj.getSelectedFile());
          }
        });

        String folderName = getStore().getOneBarcodeSaveFolder();
        if (folderName != null && folderName.length() > 0)
        {
          // The chooser opens at the parent of the stored folder: "/storage/Barcodes" becomes
          // "/storage".
          fileChooserDialog.setStartPath(new File(folderName.substring(0, folderName.lastIndexOf(File.separator))));
        }

        fileChooserDialog.show();
      }
    });

    m_btnColor = (Button) findViewById(R.id.btnColor);
    m_btnColor.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent colorIntent = new Intent();
        colorIntent.setClass(BarcodeSingle.this, MyColorChooser.class);
        // The current colour is passed as the default, and the choice comes back through
        // onActivityResult under PICK_COLOR_REQUEST.
        colorIntent.putExtra("default_color", m_color);
        startActivityForResult(colorIntent, PICK_COLOR_REQUEST);
      }
    });

    m_btnMake = (Button) findViewById(R.id.btnMake);
    m_btnMake.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Settings are saved before checking, so the store keeps the latest form values even when
        // validate rejects them.
        savePreferences();
        if (validate())
        {
          makeBarcode();
        }
      }
    });

    m_btnSave = (Button) findViewById(R.id.btnSave);
    m_btnSave.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        savePreferences();
        if (validate())
        {
          saveBarcode();
        }
      }
    });

    // Keeps the soft keyboard hidden until the user taps a text field.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    // The first container starts VISIBLE and the other four GONE, which gives the rotation its
    // starting point.
    appNextBannerRL = (RelativeLayout) getLayoutInflater().inflate(R.layout.appnext_banner, null);
    appNextBanner = new AppnextBanner("YOUR_APPNEXT_PLACEMENT_ID", appNextBannerRL, 5, this);
    appNextBannerRL.setVisibility(View.VISIBLE);

    belbelixBannerRL = (RelativeLayout) getLayoutInflater().inflate(R.layout.belbelix_banner, null);
    belbelixBanner = new BelbelixBanner("YOUR_BELBELIX_PLACEMENT_ID", belbelixBannerRL, 5, this);
    belbelixBannerRL.setVisibility(View.GONE);

    startappBannerRL = (RelativeLayout) getLayoutInflater().inflate(R.layout.startapp_banner, null);
    startappBanner = new StartappBanner("YOUR_STARTAPP_APP_ID", startappBannerRL, 5, this);
    startappBannerRL.setVisibility(View.GONE);

    belvovikBannerRL = (RelativeLayout) getLayoutInflater().inflate(R.layout.belvovik_banner, null);
    belvovikBanner = new BelvovikBanner("YOUR_BELVOVIK_BANNER_ZONE_ID", belvovikBannerRL, 5, this);
    belvovikBannerRL.setVisibility(View.GONE);

    facebookBannerRL = (RelativeLayout) getLayoutInflater().inflate(R.layout.facebook_banner, null);
    facebookBanner = new FacebookBanner("YOUR_FACEBOOK_BANNER_PLACEMENT_ID", facebookBannerRL, 5, this);
    facebookBannerRL.setVisibility(View.GONE);

    // All five containers share the same centred layout parameters, so they overlap in rlTop and
    // only the one that is VISIBLE shows.
    RelativeLayout rlTop = (RelativeLayout) findViewById(R.id.rlTop);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    rlTop.addView(appNextBannerRL, params);
    rlTop.addView(belbelixBannerRL, params);
    rlTop.addView(startappBannerRL, params);
    rlTop.addView(belvovikBannerRL, params);
    rlTop.addView(facebookBannerRL, params);

    mobfoxInterstitial = new com.mobfox.sdk.interstitialads.InterstitialAd(this);
    mobfoxInterstitial.setListener(new InterstitialAdListener()
    {
      @Override
      public void onInterstitialLoaded(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd)
      {
        // Show the interstitial as soon as it has loaded
        interstitialAd.show();
      }

      @Override
      public void onInterstitialFailed(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd, Exception e)
      {
        // Ad failed to load
      }

      @Override
      public void onInterstitialShown(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd)
      {
      }

      @Override
      public void onInterstitialClosed(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd)
      {
        // Ad has been closed
      }

      @Override
      public void onInterstitialClicked(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd)
      {
      }

      @Override
      public void onInterstitialFinished()
      {
      }
    });
    mobfoxInterstitial.setInventoryHash("YOUR_MOBFOX_INVENTORY_HASH");
    mobfoxInterstitial.load();

    // Loaded now only so that onDestroy can check whether an ad is ready.
    appNextInterstitial = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
    appNextInterstitial.loadAd();

    belvovikInterstitial = new BelvovikInterstitial("YOUR_BELVOVIK_INTERSTITIAL_ZONE_ID");
    belvovikInterstitial.loadAd();

    facebookInterstitial = new InterstitialAd(this, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
    facebookInterstitial.loadAd();

    AppBrain.init(this);

    m_handler = new Handler();
    m_runnable = new Runnable()
    {
      public void run()
      {
        try
        {
          // Refresh the banners and rotate the visible one every 15 seconds
          if (appNextBanner != null)
          {
            appNextBanner.showAd2();
          }

          if (startappBanner != null)
          {
            startappBanner.showAd2();
          }

          if (belbelixBanner != null)
          {
            belbelixBanner.showAd2();
          }

          if (belvovikBanner != null)
          {
            belvovikBanner.showAd2();
          }

          if (facebookBanner != null)
          {
            facebookBanner.showAd2();
          }

          // The visible container moves through the cycle appNext, startapp, belvovik, belbelix,
          // facebook and back to appNext; if none is visible, nothing changes.
          if (appNextBannerRL.getVisibility() == View.VISIBLE)
          {
            appNextBannerRL.setVisibility(View.GONE);
            startappBannerRL.setVisibility(View.VISIBLE);
            belvovikBannerRL.setVisibility(View.GONE);
            belbelixBannerRL.setVisibility(View.GONE);
            facebookBannerRL.setVisibility(View.GONE);
          }
          else if (startappBannerRL.getVisibility() == View.VISIBLE)
          {
            appNextBannerRL.setVisibility(View.GONE);
            startappBannerRL.setVisibility(View.GONE);
            belvovikBannerRL.setVisibility(View.VISIBLE);
            belbelixBannerRL.setVisibility(View.GONE);
            facebookBannerRL.setVisibility(View.GONE);
          }
          else if (belvovikBannerRL.getVisibility() == View.VISIBLE)
          {
            appNextBannerRL.setVisibility(View.GONE);
            startappBannerRL.setVisibility(View.GONE);
            belvovikBannerRL.setVisibility(View.GONE);
            belbelixBannerRL.setVisibility(View.VISIBLE);
            facebookBannerRL.setVisibility(View.GONE);
          }
          else if (belbelixBannerRL.getVisibility() == View.VISIBLE)
          {
            appNextBannerRL.setVisibility(View.GONE);
            startappBannerRL.setVisibility(View.GONE);
            belvovikBannerRL.setVisibility(View.GONE);
            belbelixBannerRL.setVisibility(View.GONE);
            facebookBannerRL.setVisibility(View.VISIBLE);
          }
          else if (facebookBannerRL.getVisibility() == View.VISIBLE)
          {
            appNextBannerRL.setVisibility(View.VISIBLE);
            startappBannerRL.setVisibility(View.GONE);
            belvovikBannerRL.setVisibility(View.GONE);
            belbelixBannerRL.setVisibility(View.GONE);
            facebookBannerRL.setVisibility(View.GONE);
          }

          // Reposts itself for the next tick; a NullPointerException thrown before this line skips
          // the repost, which ends the rotation.
          m_handler.postDelayed(m_runnable, 15000);
        }
        catch (NullPointerException npe)
        {
        }
      }
    };

    // The first rotation happens 15000 ms after init.
    m_handler.postDelayed(m_runnable, 15000);
  }

  @Override
  public void onDestroy()
  {
    if (m_handler != null)
    {
      // Removing the pending callback stops the runnable from touching banner views after the
      // activity is gone.
      m_handler.removeCallbacks(m_runnable);
    }

    // nextInt(5) gives 0 to 4 with equal chance; positions 0, 2 and 4 show an ad only if it is
    // already loaded, and position 3 only when the activity is finishing rather than being
    // recreated.
    int advertNo = new Random().nextInt(5);

    if (advertNo == 0)
    {
      if (appNextInterstitial != null && appNextInterstitial.isAdLoaded())
      {
        appNextInterstitial.showAd();
      }
    }
    else if (advertNo == 1)
    {
      StartAppAd.showAd(this);
    }
    else if (advertNo == 2)
    {
      if (belvovikInterstitial != null && belvovikInterstitial.isAdReady())
      {
        belvovikInterstitial.show(this);
      }
    }
    else if (advertNo == 3)
    {
      if (isFinishing())
      {
        AppBrain.getAds().showInterstitial(this);
      }
    }
    else if (advertNo == 4)
    {
      if (facebookInterstitial != null && facebookInterstitial.isAdLoaded())
      {
        facebookInterstitial.show();
      }
    }

    // The store is closed after super.onDestroy; any later getStore call opens a new one.
    super.onDestroy();

    if (m_store != null)
    {
      m_store.close();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // The keys must match those read in init when the bundle is restored.
    super.onSaveInstanceState(outState);
    outState.putString("m_txtFolder", m_txtFolder.getText().toString());
    outState.putString("m_edtContent", m_edtContent.getText().toString());
    outState.putString("m_edtWidth", m_edtWidth.getText().toString());
    outState.putString("m_edtHeight", m_edtHeight.getText().toString());
    outState.putInt("m_selFormatPos", m_selFormatPos);
    outState.putInt("m_color", m_color);
  }

  private ScrollView m_scrollView;
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The SDK is set up before the layout is inflated and before init builds the banners that
    // depend on it.
    StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);

    StartAppAd.disableSplash();

    setContentView(R.layout.barcode_single);

    init(savedInstanceState);
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == PICK_COLOR_REQUEST)
    {
      // The colour arrives as the result code itself, not in the Intent; a code equal to
      // RESULT_CANCELED (0) means no choice was made.
      if (resultCode != Activity.RESULT_CANCELED)
      {
        m_color = resultCode;
        // The new colour is only previewed here; the store gets it on the next Make or Save
        // through savePreferences.
        m_imgColor.setImageDrawable(new ColorDrawable(m_color));
      }
    }
  }

  /* Menu */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean res = super.onCreateOptionsMenu(menu);
    // Item ids 0 and 1 are the ones onOptionsItemSelected checks for About and Exit.
    menu.add(0, 0, 0, m_resources.getString(R.string.about));
    menu.add(0, 1, 0, m_resources.getString(R.string.exit));

    return res;
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The result from super is returned unchanged, even when this method handles the item.
    boolean res = super.onOptionsItemSelected(item);

    if (item.getItemId() == 0)
    {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setTitle(m_resources.getString(R.string.app_name));
      alert.setMessage(m_resources.getString(R.string.about_msg));
      alert.setCancelable(false);
      alert.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      });
      alert.show();
    }
    else if (item.getItemId() == 1)
    {
      // Finish activity when press exit from menu
      finish();
    }

    return res;
  }

  /**
   * With mode 0 it copies the selected spinner position into the activity's m_selFormatPos, and
   * any other mode ignores the selection; the context must be a BarcodeSingle, because it is cast
   * to one.
   */
  class SelectedDropDown implements AdapterView.OnItemSelectedListener
  {
    private Context m_context;
    private int m_mode;

    public SelectedDropDown(Context context, int mode)
    {
      this.m_context = context;
      this.m_mode = mode;
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
    {
      if (m_mode == 0)
      {
        ((BarcodeSingle) m_context).m_selFormatPos = position;
      }
    }

    /**
     * Leaves the last selected position in m_selFormatPos.
     */
    public void onNothingSelected(AdapterView<?> adapterView)
    {
    }
  }
}
