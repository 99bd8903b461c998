/*
 * A started service that turns each line of a text file into a barcode PNG in storage.
 * onStartCommand checks the action and hands off to batchBarcodeCreate. Its AsyncTask reads every
 * setting (input file, format index, size, colour and save folder) from BarcodeMakerStore on a
 * background thread. Each line is validated for the chosen format, encoded with the matching ZXing
 * writer, drawn into a bitmap, written as a numbered PNG and passed to the media scanner. When the
 * task ends, onPostExecute stops the service.
 */
package com.appspot.sohguanh.BarcodeMakerAd.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.appspot.sohguanh.BarcodeMakerAd.store.BarcodeMakerStore;
import com.appspot.sohguanh.BarcodeMakerAd.utilities.BarcodeUtil;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public class BatchBarcodeService extends Service
{
	public  static final String BATCH_BARCODE_INTENT = "com.appspot.sohguanh.BarcodeMakerAd.batch_barcode_intent";
 	public  static String TAG = "BatchBarcodeService";
	/**
	 * Opened lazily by getStore and closed in onDestroy.
	 */
	private BarcodeMakerStore   m_store;
	
	/**
	 * Storage counts as writable only in the MEDIA_MOUNTED state. Read-only and every other state
	 * count as not writable.
	 */
	private boolean canGetExternalStorageWrite()
	{
		String state = Environment.getExternalStorageState();
	    boolean bSDCardWriteable;
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        // We can read and write the media
	    	bSDCardWriteable = true;
	    }
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
	    {
	        // We can only read the media
	    	bSDCardWriteable = false;
	    } 
	    else 
	    {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	    	bSDCardWriteable = false;
	    }
	    return bSDCardWriteable;
	}
	
	/**
	 * Creates a new store when none exists yet or the current one has been closed, so callers
	 * always receive an open store.
	 */
	private BarcodeMakerStore getStore()
	{  
		if (m_store == null || !m_store.isOpen())
		{
			m_store = new BarcodeMakerStore(this);
		}	
		return m_store;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported, so the service is driven only through start intents.
		return null;
	}
	
	@Override
	public void onCreate()
	{
	}
	
	@Override
	public void onDestroy()
	{
		if (m_store != null) 
		{
			m_store.close();
		}
	}
	
	@Override
	// Starts a batch barcode creation when the batch action is received
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = null;
		
		if (intent != null) 
		{
			action = intent.getAction();
		}
		
		// The action is compared case-insensitively. Intents with any other action start no work
		// but still return START_STICKY.
		if (action != null && BATCH_BARCODE_INTENT.equalsIgnoreCase(action))
		{
			System.out.println("BatchBarcodeService receive request to do batch barcode create");
			// The bundle is handed to the task as its execute argument, while every setting the
			// task uses is read from the store.
			Bundle bundle = intent.getBundleExtra("xxx");
			batchBarcodeCreate(this.getBaseContext(), bundle);
		}

	   // With START_STICKY, the system may restart the service after killing it and deliver a null
	   // intent, which the null check above handles.
	   return START_STICKY;
	}

	private void batchBarcodeCreate(Context context, Bundle bundle)
	{
		  // File and bitmap work runs on the AsyncTask's background thread, and onPostExecute then
		  // runs on the main thread.
		  new AsyncTask<Bundle, Void, Void>()
		  {
			  @Override
			  protected void onPreExecute()
			  {
				  
			  }
			  
			  // Maps the stored format index to a ZXing format: 0 CODABAR, 1 CODE_39, 2 CODE_128,
			  // 3 EAN_8, 4 EAN_13, 5 ITF, 6 QR_CODE and 7 UPC_A. Any other value, such as 9 or -1,
			  // falls back to QR_CODE.
			  private BarcodeFormat getBarcodeFormat()
			  {
				  int selFormatPos = getStore().getManyBarcodeFormat();
		    	  return (selFormatPos == 0) ?  BarcodeFormat.CODABAR : ((selFormatPos == 1) ? BarcodeFormat.CODE_39 : 
		    	  						   ((selFormatPos == 2) ?  BarcodeFormat.CODE_128 : ((selFormatPos == 3) ? BarcodeFormat.EAN_8 : 
		    	  						   ((selFormatPos == 4) ? BarcodeFormat.EAN_13 : ((selFormatPos == 5) ? BarcodeFormat.ITF : 
		    	  						   ((selFormatPos == 6) ?  BarcodeFormat.QR_CODE : ((selFormatPos == 7) ? BarcodeFormat.UPC_A : 
		    	  						   BarcodeFormat.QR_CODE)))))));
			  }
			  
			  // Returns "UTF-8" as soon as one character is above 0xFF and null otherwise. For
			  // example, "abc" gives null.
			  private String guessAppropriateEncoding(CharSequence contents)
			  {
			    // Very crude at the moment
				  String encoding = null;
			    for (int i = 0; i < contents.length(); i++) 
			    {
			      if (contents.charAt(i) > 0xFF) 
			      {
			        encoding = "UTF-8";
			        break;
			      }
			    }
			    return encoding;
			  }
			  
			  // Returns a new writer for the formats encoded here and null for the rest, such as
			  // CODE_93 or UPC_E. Every format that getBarcodeFormat can return has a writer.
			  private Writer getBarcodeWriter(BarcodeFormat bcFormat)
			  {
				  Writer writer = null;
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
				  }
				  else if (bcFormat == BarcodeFormat.CODE_128) {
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
				  }
				  else if (bcFormat == BarcodeFormat.PDF_417) 
				  {
					  writer = new PDF417Writer();
				  } 
				  else if (bcFormat == BarcodeFormat.RSS_14) 
				  {
				  } 
				  else if (bcFormat == BarcodeFormat.RSS_EXPANDED) 
				  {
				  } 
				  else if (bcFormat == BarcodeFormat.UPC_A) 
				  {
					  writer = new UPCAWriter();
				  } 
				  else if (bcFormat == BarcodeFormat.UPC_E) 
				  {
				  } 
				  else if (bcFormat == BarcodeFormat.UPC_EAN_EXTENSION) 
				  {
				  } 
				  else 
				  {
					  writer = null;
				  }
				  
				  return writer;
			  }
			  
			  // A "Barcodes" directory in external storage counts as present; otherwise it is
			  // created. Returns false if the storage can't be listed or that creation fails.
			  private boolean checkFolderExist()
			  {
				   boolean result   = false;
				   boolean foundBCFolder = false;
				   
				   File rootPath = Environment.getExternalStorageDirectory();
	               File[] filelist = rootPath.listFiles(new FilenameFilter()
				   {
			    	  @Override
			    	  public boolean accept(File dir, String filename) 
			    	  {
			    	      return filename.equals("Barcodes");
			    	  } 			    	    
				   });
				   if (filelist == null)
				   {
					   return result;
				   }
				   
					for (File ele: filelist) 
					{
						if (ele.isDirectory()) 
						{
					    	 foundBCFolder = true;
						}
					}
					    
				    if (!foundBCFolder) 
				    {	
				    	File picFolder = new File(rootPath + File.separator + "Barcodes");
				    	boolean picCreate = picFolder.mkdir();
					    if (!picCreate) 
					    {
					    	return result;
					    }	
				    }

				   return true;
			  }
			  
			  // Names each file after the current time to the second plus the counter, as
			  // yyyyMMdd-HHmmss-N.png, so files written within the same second stay distinct. A
			  // null or empty save folder setting selects the Barcodes folder at the external
			  // storage root.
			  private File getFile(int counter)
			  {
				 File rootPath = Environment.getExternalStorageDirectory();
			    	
		         SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
		       			    	
		         String filename = formatter.format(Calendar.getInstance().getTime()) + "-" + counter + ".png";
				
				 String saveFolder = getStore().getManyBarcodeSaveFolder();
				 
				 File path;
				 if (saveFolder == null || "".equalsIgnoreCase(saveFolder))
				 {
					 path = new File(rootPath + File.separator + "Barcodes", filename);
				 }
				 else
				 {
					 path = new File(saveFolder, filename);
				 }
				 
				 return path;
			  }
			  
			  // Checks the contents against the rules for the format behind the same index that
			  // getBarcodeFormat maps. Index 2 (CODE_128), index 6 (QR_CODE) and any unmapped
			  // value skip the check and pass.
			  private boolean validate(int selFormatPos, String contents)
			  {
				  boolean valid = true;
				  if (selFormatPos == 0) 
				  {
					   valid = BarcodeUtil.checkCODABAR(contents);
				  } 
				  else if (selFormatPos == 1) 
				  {
					   valid = BarcodeUtil.checkCODE_39(contents);
				  } 	 
				  else if (selFormatPos == 2) 
				  {
				  } 	 
				  else if (selFormatPos == 3 ) 
				  {
					   valid = BarcodeUtil.checkEAN_8(contents);
				  }
				  else if (selFormatPos == 4) 
				  {
					   valid = BarcodeUtil.checkEAN_13(contents);
				  } 
				  else if (selFormatPos == 5) 
				  {
					   valid = BarcodeUtil.checkITF(contents);
				  }    
				  else if (selFormatPos == 6) 
				  {
				  }
				  else if (selFormatPos == 7) 
				  {
					    valid = BarcodeUtil.checkUPC_A(contents);    
				  } 
				  
				  return valid;
			  }
			  
		      @Override
		      protected Void doInBackground(Bundle... bundle)
		      {
		    	 // A missing or empty input file setting ends the task at once, and onPostExecute
		    	 // still stops the service.
		    	 String inputFile = getStore().getManyBarcodeInputFile();
		    	 
		    	 if (inputFile == null || inputFile.length() == 0) 
		    	 {
		    		 return null;
		    	 }
		    	 
		    	 BarcodeFormat bcFormat = getBarcodeFormat();
		    	 
		    	 Writer writer = getBarcodeWriter(bcFormat);
		    	 if (writer == null)
		    	 { 
		    		 return null; 
		    	 }
		 
		    	 checkFolderExist();
		    	 
	    	     // Width and height are the requested sizes. The writer may return a matrix of a
	    	     // different size.
	    	     int width  = getStore().getManyBarcodeWidth();
	    	     int height = getStore().getManyBarcodeHeight();
	    	     
	    	     getStore().getManyBarcodeColor();
		    	     
		         int resWidth, resHeight;

		         Map<EncodeHintType,Object> hints = null;
		         // Every line is encoded with the UTF-8 character set hint, whatever its contents.
		         String characterSet = "UTF-8";

		         String contents;
		         BitMatrix result;
		         int[] pixels;
		         Bitmap bmBarcode = null;

			     File path;
				 FileOutputStream fos;

				 hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
		         hints.put(EncodeHintType.CHARACTER_SET, characterSet);
			    			
		    	 File file = new File(inputFile);
		    	 // Only written files are counted, so skipped lines leave no gaps in the
		    	 // numbering.
		    	 int counter = 0;
		    	 BufferedReader br = null;
		    	 try
		    	 {
		    	    br = new BufferedReader(new FileReader(file));
		
			        while ((contents = br.readLine()) != null) 
			        {
			        	// The format index is read again here. It is the same stored value that
			        	// chose bcFormat, so validation matches the writer picked above.
			        	boolean valid = validate(getStore().getManyBarcodeFormat(), contents);
			        	if (!valid) 
			        	{
			        		continue;
			        	}
			        	
			        	try
			        	{
	                    	result = writer.encode(contents, bcFormat, width, height, hints);
			        	}
			        	catch (WriterException | IllegalArgumentException we)
			        	{
			        		// A line the writer refuses is skipped like an invalid one.
			        		System.out.println(we.getMessage());
			        		continue;
			        	}
	
		                // The bitmap follows the matrix's own size rather than the requested width
		                // and height.
		                resWidth = result.getWidth(); 
		                resHeight = result.getHeight(); 
		                // Dark modules take the stored colour and light ones opaque white.
		                pixels = new int[resWidth * resHeight]; 
		             		
		                for (int y = 0; y < resHeight; y++) 
		                {
		                	// Pixels are laid out row by row: in a 200-wide matrix, module (5, 2)
		                	// lands at 2 * 200 + 5 = 405.
		                	int offset = y * resWidth;
		                    for (int x = 0; x < resWidth; x++) 
		                    {
		                       pixels[offset + x] = (result.get(x, y)) ?  getStore().getManyBarcodeColor() : Color.WHITE;
		                    }
		                }
		                
		                if (pixels !=null && pixels.length > 0)
		                {
		                	 // The previous line's bitmap is recycled before being replaced, so
		                	 // only one barcode bitmap is alive during the batch.
		                	 if (bmBarcode != null) 
				             {
				                  bmBarcode.recycle();
				             }
				             bmBarcode = Bitmap.createBitmap(resWidth, resHeight, Bitmap.Config.ARGB_8888);
				             bmBarcode.setPixels(pixels, 0, resWidth, 0, 0, resWidth, resHeight);
		                }
		                
		                if (bmBarcode != null)
		                {
		                  // The counter is incremented before naming, so the first barcode is
		                  // written as ...-1.png.
		                  counter++;
			              path = getFile(counter);
			    				    	 
			              // If this throws FileNotFoundException, for example because the target
			              // folder is missing, control jumps to the outer catch and ends the whole
			              // batch, not just this line.
			              fos = new FileOutputStream(path);     
			              // PNG is lossless, so the quality value of 100 has no effect on the
			              // output.
			              bmBarcode.compress(Bitmap.CompressFormat.PNG, 100, fos);
			              fos.close();

					      // Before KitKat, a media-mounted broadcast makes gallery apps pick up
					      // the new file. From KitKat on, only the new file's path is scanned.
					      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
					      {
						        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(path)));
					      }
					      else
					      {
						         MediaScannerConnection.scanFile
						         (
						    	    BatchBarcodeService.this,
						    		new String[] { path.getAbsolutePath() }, 
						    		null,
						            new MediaScannerConnection.OnScanCompletedListener() 
						            {
						                public void onScanCompleted(String path, Uri uri) 
						                {
						                }
						            }
						          );
					     }
			           }
			        }
			        // The finally block closes the reader again. Closing an already closed
			        // BufferedReader has no effect.
			        br.close();
			      }
		          catch (FileNotFoundException fnfe)
		          {
		        	  System.out.println(fnfe.getMessage());
		          }
		          catch (IOException ioe)
		          {
		        	  System.out.println(ioe.getMessage());
		          }
		          finally
		          {
		        	  try
		        	  {
		        		  if (br != null)
		        		  {
		        			  br.close();
		        		  }
		        	  }
		        	  catch (IOException ioe)
		        	  {
		        		  System.out.println(ioe.getMessage());
		        	  }
		          }
		    	 
		    	 return null;
		      }
		      
		      @Override
		      protected void onPostExecute(Void result)
		      {
		    	  // Stops the service once the batch ends, whether it finished the file or stopped
		    	  // early.
		    	  stopSelf();
		      }		   
		  }.execute(bundle);
	}
   
}
