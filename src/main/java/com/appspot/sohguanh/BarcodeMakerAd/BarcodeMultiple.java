/*
 * Presents a form for batch barcode creation (output folder, width, height, format, color and
 * input file) and starts a background service to do the work. onCreate sets the layout and calls
 * init, which fills the form from the saved instance state when the activity is recreated, or
 * otherwise from the persistent store, and then wires the buttons. Pressing make first writes the
 * form into the store, then checks the folder and file, then asks for confirmation before starting
 * the service. init also stacks five banner layouts, and a timer changes which one is visible
 * every 15 seconds; onDestroy stops the timer, may show one randomly chosen interstitial and
 * closes the store.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import android.widget.Toast;

import com.belvovik.mobileads.ads.BelvovikInterstitial;
import com.appbrain.AppBrain;
import com.appnext.ads.interstitial.Interstitial;
import com.appspot.sohguanh.BarcodeMakerAd.service.BatchBarcodeService;
import com.appspot.sohguanh.BarcodeMakerAd.store.BarcodeMakerStore;
import com.facebook.ads.InterstitialAd;
import com.mobfox.sdk.interstitialads.InterstitialAdListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.util.Random;

public class BarcodeMultiple extends Activity {

	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private static String TAG = "BarcodeMultiple";

	private Resources		 m_resources;
	private BarcodeMakerStore m_store;
	private ScrollView 		m_scrollView;
	
	private TextView 		m_txtFolder;
	private Button	 		m_btnSelFolder;
	private EditText 		m_edtWidth;	
	private EditText 		m_edtHeight;
	private Spinner 		m_spinnerFormat;
	private Button			m_btnColor;
	private ImageView 		m_imgColor;
	private Button 			m_btnSelFile;
	private TextView 		m_txtFile;
	private Button			m_btnMake;
	
	/**
	 * Position in the barcode_format string array, not a format value. SelectedDropDown keeps it
	 * in sync, and savePreferences and onSaveInstanceState persist it as-is.
	 */
	private int		 m_selFormatPos;
	/**
	 * ARGB color for the barcodes, shown as a swatch in m_imgColor. It comes from the store, the
	 * saved bundle or the color chooser's reply.
	 */
	private int      m_color;

	/**
	 * Request code that onActivityResult matches to recognise the color chooser's reply.
	 */
	private static final int PICK_COLOR_REQUEST  = 1;  

	/**
	 * Drives banner rotation on the UI thread. m_runnable reposts itself, so onDestroy must remove
	 * it to stop the loop.
	 */
	private Handler 		m_handler;
	private Runnable  		m_runnable;

	private ProgressDialog 	m_progressDialog;
	/**
	 * These interstitials are loaded in init. onDestroy shows at most one of the first three,
	 * chosen at random, while the fourth shows itself as soon as it loads.
	 */
	private InterstitialAd  facebookInterstitial;
	private Interstitial    appNextInterstitial;
	private BelvovikInterstitial belvovikInterstitial;
	private com.mobfox.sdk.interstitialads.InterstitialAd mobfoxInterstitial;
	
	/**
	 * Each banner fills its own layout. All five layouts share one parent, and the rotation keeps
	 * one visible at a time.
	 */
	private AppnextBanner  appNextBanner;
	private RelativeLayout appNextBannerRL;
	private StartappBanner startappBanner;
	private RelativeLayout startappBannerRL;
	private BelbelixBanner  belbelixBanner;
	private RelativeLayout belbelixBannerRL;
	private BelvovikBanner belvovikBanner;
	private RelativeLayout belvovikBannerRL;
	private FacebookBanner  facebookBanner;
	private RelativeLayout facebookBannerRL;
	
	/**
	 * Opens a new store when none exists or the current one reports it is closed. Callers can
	 * therefore use it before init or after onDestroy's close without their own check.
	 */
	private BarcodeMakerStore getStore() {
		if (m_store==null || !m_store.isOpen()) {
			m_store = new BarcodeMakerStore(this);
		}
		return m_store;
	}
	
	/**
	 * Copies the form into the store. An empty folder or file name is not written, so the stored
	 * value stays. Width or height text that does not parse as an int (empty, "12a", or beyond int
	 * range) is skipped silently, leaving the previous stored number. Format position and color
	 * are always written.
	 */
	private void savePreferences() {
		String savedFolder = m_txtFolder.getText().toString();
		if (savedFolder!=null && savedFolder.length()>0) {
			getStore().putManyBarcodeSaveFolder(savedFolder);			
		}
		try {
			int width  = Integer.parseInt(m_edtWidth.getText().toString());
			getStore().putManyBarcodeWidth(width);
		} catch(NumberFormatException nfe) {			
		}
		try {
			int height = Integer.parseInt(m_edtHeight.getText().toString());
			getStore().putManyBarcodeHeight(height);
		} catch(NumberFormatException nfe) {			
		}
		getStore().putManyBarcodeFormat(m_selFormatPos);
		getStore().putManyBarcodeColor(m_color);
		String filename = m_txtFile.getText().toString();
		if (filename!=null && filename.length()>0) {
			getStore().putManyBarcodeInputFile(filename);			
		}
		
	}

	/**
	 * Returns true only when both the folder and the input file are non-empty. The folder is
	 * checked first and at most one alert appears, so with both empty only error_1 shows. Width
	 * and height are not checked here.
	 */
	private boolean validate() {
		
		boolean isok = false;
		String savedFolder = m_txtFolder.getText().toString();
		if (savedFolder==null || savedFolder.length()==0) {			
            AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeMultiple.this);
			builder.setTitle(m_resources.getString(R.string.app_name));
			builder.setMessage(m_resources.getString(R.string.error_1));
			builder.setCancelable(false);
			builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.show();
		} else {
			String filename = m_txtFile.getText().toString();
			if (filename==null || filename.length()==0) {			
	            AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeMultiple.this);
				builder.setTitle(m_resources.getString(R.string.app_name));
				builder.setMessage(m_resources.getString(R.string.error_3));
				builder.setCancelable(false);
				builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else {
				isok = true;
			}
		}
		return isok;		
	}

	/**
	 * Must run after setContentView, because every view comes from findViewById. Saved values are
	 * applied to the spinner before its listener is attached.
	 */
	private void init(Bundle savedInstanceState) {

		m_resources = getResources();
		m_store = getStore();
		
		m_scrollView = (ScrollView)findViewById(R.id.scrollView);
		
		//Determine screen orientation
		int phoneOrientation = m_resources.getConfiguration().orientation;
		
		m_txtFolder = (TextView)findViewById(R.id.txtFolder);
		m_txtFile   = (TextView)findViewById(R.id.txtFile);
			
		m_edtWidth = (EditText)findViewById(R.id.edtWidth);		
		m_edtHeight = (EditText)findViewById(R.id.edtHeight);	
		
		m_spinnerFormat = (Spinner)findViewById(R.id.spinnerFormat);		

		// Spinner entries come from the barcode_format array, so m_selFormatPos indexes that
		// array.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_view, m_resources.getStringArray(R.array.barcode_format));
		adapter.setDropDownViewResource(R.layout.spinner_view_dropdown);
		m_spinnerFormat.setAdapter(adapter);
		m_imgColor = (ImageView)findViewById(R.id.imgColor);

		// A non-null bundle means the activity is being recreated, for example after rotation. Its
		// values, written by onSaveInstanceState, take precedence over the store so unsaved edits
		// survive.
		if (savedInstanceState!=null) {
			m_txtFolder.setText(savedInstanceState.getString("m_txtFolder"));
			m_edtWidth.setText(savedInstanceState.getString("m_edtWidth"));
			m_edtHeight.setText(savedInstanceState.getString("m_edtHeight"));
			m_selFormatPos = savedInstanceState.getInt("m_selFormatPos");
			m_spinnerFormat.setSelection(m_selFormatPos);							
            m_color = savedInstanceState.getInt("m_color");
            m_imgColor.setImageDrawable(new ColorDrawable(m_color));
			m_txtFile.setText(savedInstanceState.getString("m_txtFile"));
		} else {
			// First start, so the form is filled from the store. Width and height ints are turned
			// into text, for example 300 becomes "300".
			m_txtFolder.setText(getStore().getManyBarcodeSaveFolder());
			m_edtWidth.setText(getStore().getManyBarcodeWidth()+"");
			m_edtHeight.setText(getStore().getManyBarcodeHeight()+"");
			m_selFormatPos = getStore().getManyBarcodeFormat();
			m_spinnerFormat.setSelection(m_selFormatPos);				
            m_color = getStore().getManyBarcodeColor();
            m_imgColor.setImageDrawable(new ColorDrawable(m_color));
			m_txtFile.setText(getStore().getManyBarcodeInputFile());			
		}
		
		// Mode 0 makes the listener copy each selected position into m_selFormatPos.
		m_spinnerFormat.setOnItemSelectedListener(new SelectedDropDown(this, 0));
		
		m_btnSelFolder = (Button)findViewById(R.id.btnSelFolder);
		// A folder pick updates the label and the store at once, so it persists even if make is
		// never pressed.
		m_btnSelFolder.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		FileChooserDialog dlg = new FileChooserDialog(BarcodeMultiple.this);
        		dlg.setFolderOnly(true);
        		dlg.setOnFileSelectedListener(new FileChooserDialog.FileSelectedListener() {
        			public void fileSelected(FileChooserDialog.FileSelectedEvent obj) {
        				m_txtFolder.setText(obj.getSelectedFile());  
        				getStore().putManyBarcodeSaveFolder(obj.getSelectedFile());             				
        			}        			
        		});
        		// Starts the chooser at the parent of the stored folder by cutting at the last
        		// separator. For example, /sdcard/codes opens at /sdcard.
        		String currSaveFolder = getStore().getManyBarcodeSaveFolder();
    	        if (currSaveFolder!=null && currSaveFolder.length()>0) { 	        	
    				dlg.setStartPath(new File(currSaveFolder.substring(0, currSaveFolder.lastIndexOf(File.separator))));
    			}
        		dlg.show();
        		
        	}
		});
		
		m_btnSelFile = (Button)findViewById(R.id.btnSelFile);
		// File chooser for the input file. Like the folder pick, the choice is stored immediately.
		// No start path is set here.
		m_btnSelFile.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {        		
        		FileChooserDialog dlg = new FileChooserDialog(BarcodeMultiple.this);
        		dlg.setFolderOnly(false);
        		dlg.setOnFileSelectedListener(new FileChooserDialog.FileSelectedListener() {
        			public void fileSelected(FileChooserDialog.FileSelectedEvent obj) {
        				m_txtFile.setText(obj.getSelectedFile());  
           				getStore().putManyBarcodeInputFile(obj.getSelectedFile());             				
        			}        			
        		});
        		dlg.show();		            	        		
        	}
		});
		
		m_btnColor  = (Button)findViewById(R.id.btnColor);
		// Launches the color chooser with the current color as its default. The reply arrives in
		// onActivityResult under PICK_COLOR_REQUEST.
		m_btnColor.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		Intent iColorPicker = new Intent();
        		iColorPicker.setClass(BarcodeMultiple.this, MyColorChooser.class);
        		iColorPicker.putExtra("default_color", m_color);
        		startActivityForResult(iColorPicker, PICK_COLOR_REQUEST);
        	}
		});

		m_btnMake = (Button)findViewById(R.id.btnMake);
		// savePreferences runs before validate, so the form is stored even when validation fails
		// and no job starts.
		m_btnMake.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		savePreferences();
        		if (validate()) {
					AlertDialog.Builder b = new AlertDialog.Builder(BarcodeMultiple.this);
					b.setTitle(m_resources.getString(R.string.app_name));
					TextView tv = new TextView(BarcodeMultiple.this);
					tv.setText(m_resources.getString(R.string.batch_barcode_create_msg));
					tv.setTextSize(18);
					tv.setPadding(10,10,10,10);
					b.setView(tv);
					b.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Explicit intent to BatchBarcodeService carrying its action. The
							// extra holds an empty bundle, so none of the form values travel in
							// the intent itself.
							Intent i = new Intent(BatchBarcodeService.BATCH_BARCODE_INTENT, null, BarcodeMultiple.this, BatchBarcodeService.class);
						    Bundle bundle = new Bundle();
							i.putExtra("xxx", bundle);
						    startService(i);						    
						}
					});
					b.setNegativeButton(m_resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
					b.show();	      		        			
        		}
        	}
		});

		// Keeps the soft keyboard hidden when the screen opens, even though width and height are
		// edit fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		Toast.makeText(getApplicationContext(), m_resources.getString(R.string.input_file_help), Toast.LENGTH_SHORT).show();

		// The first banner starts visible and the other four start gone. The rotation below relies
		// on exactly one being visible in order to advance.
		appNextBannerRL = (RelativeLayout)getLayoutInflater().inflate(R.layout.appnext_banner, null);
		appNextBanner = new AppnextBanner("YOUR_APPNEXT_PLACEMENT_ID", appNextBannerRL, 5, this);
		appNextBannerRL.setVisibility(View.VISIBLE);
				
		belbelixBannerRL = (RelativeLayout)getLayoutInflater().inflate(R.layout.belbelix_banner, null);
		belbelixBanner = new BelbelixBanner("YOUR_BELBELIX_PLACEMENT_ID", belbelixBannerRL, 5, this);
		belbelixBannerRL.setVisibility(View.GONE);
		
		startappBannerRL = (RelativeLayout)getLayoutInflater().inflate(R.layout.startapp_banner, null);
		startappBanner = new StartappBanner("YOUR_STARTAPP_APP_ID", startappBannerRL, 5, this);
		startappBannerRL.setVisibility(View.GONE);

		belvovikBannerRL = (RelativeLayout)getLayoutInflater().inflate(R.layout.belvovik_banner, null);
		belvovikBanner = new BelvovikBanner("YOUR_BELVOVIK_BANNER_ZONE_ID", belvovikBannerRL, 5, this);
		belvovikBannerRL.setVisibility(View.GONE);

		facebookBannerRL = (RelativeLayout)getLayoutInflater().inflate(R.layout.facebook_banner, null);
		facebookBanner = new FacebookBanner("YOUR_FACEBOOK_BANNER_PLACEMENT_ID", facebookBannerRL, 5, this);
		facebookBannerRL.setVisibility(View.GONE);

		RelativeLayout rlTop = (RelativeLayout)findViewById(R.id.rlTop);
		// One params object with CENTER_IN_PARENT is shared, so all five layouts overlap at the
		// centre of rlTop and visibility alone decides which one shows.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);		
		rlTop.addView(appNextBannerRL,params);              
		rlTop.addView(belbelixBannerRL,params);		
		rlTop.addView(startappBannerRL,params); 
		rlTop.addView(belvovikBannerRL,params); 
		rlTop.addView(facebookBannerRL,params); 

		mobfoxInterstitial = new com.mobfox.sdk.interstitialads.InterstitialAd(this);
		// This interstitial is shown as soon as it finishes loading, rather than waiting for
		// onDestroy like the others.
		mobfoxInterstitial.setListener(new InterstitialAdListener(){
			public void onInterstitialLoaded(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd) {
				interstitialAd.show();      
			}
			public void	onInterstitialFailed(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd, Exception e){}
			public void	onInterstitialClosed(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd){}
			public void	onInterstitialFinished(){}
			public void	onInterstitialClicked(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd){}
			public void	onInterstitialShown(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd){}
		});
		mobfoxInterstitial.setInventoryHash("YOUR_MOBFOX_INVENTORY_HASH");		
		mobfoxInterstitial.load();

		// Loaded now so that isAdLoaded or isAdReady can be true by the time onDestroy picks one.
		appNextInterstitial = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
		appNextInterstitial.loadAd(); 

		belvovikInterstitial = new BelvovikInterstitial("YOUR_BELVOVIK_INTERSTITIAL_ZONE_ID");
		belvovikInterstitial.loadAd();

		facebookInterstitial = new InterstitialAd(BarcodeMultiple.this, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
		facebookInterstitial.loadAd();
		
        AppBrain.init(BarcodeMultiple.this);
		
		// Rotate the visible banner every 15 seconds
		m_handler = new Handler();
		// Each tick calls showAd2 on every banner, advances the visible layout by one step, then
		// reposts itself for another 15000 ms.
		m_runnable = new Runnable(){
			public void run() {				
				try {
		
                    if (appNextBanner!=null) {
                            appNextBanner.showAd2();
                    }

                    if (startappBanner!=null) {
                            startappBanner.showAd2();
                    }
                    
                    if (belbelixBanner!=null) {
                            belbelixBanner.showAd2();
                    }

                    if (belvovikBanner!=null) {
                            belvovikBanner.showAd2();
                    }

                    if (facebookBanner!=null) {
                            facebookBanner.showAd2();
                    }
            		
                    // Rotation order is AppNext, StartApp, Belvovik, Belbelix, Facebook, then back
                    // to AppNext. This differs from the order the banners are created and added.
                    // Each branch hides every other layout so exactly one stays visible. If none
                    // is visible, no branch matches and nothing changes.
                    if (appNextBannerRL.getVisibility() == View.VISIBLE) {
                            appNextBannerRL.setVisibility(View.GONE);
                            startappBannerRL.setVisibility(View.VISIBLE);
                            belvovikBannerRL.setVisibility(View.GONE);
                            belbelixBannerRL.setVisibility(View.GONE);
                            facebookBannerRL.setVisibility(View.GONE);
                    } else if (startappBannerRL.getVisibility() == View.VISIBLE) {
                            appNextBannerRL.setVisibility(View.GONE);
                            startappBannerRL.setVisibility(View.GONE);
                            belvovikBannerRL.setVisibility(View.VISIBLE);
                            belbelixBannerRL.setVisibility(View.GONE);
                            facebookBannerRL.setVisibility(View.GONE);
                    } else if (belvovikBannerRL.getVisibility() == View.VISIBLE) {
                            appNextBannerRL.setVisibility(View.GONE);
                            startappBannerRL.setVisibility(View.GONE);
                            belvovikBannerRL.setVisibility(View.GONE);
                            belbelixBannerRL.setVisibility(View.VISIBLE);
                            facebookBannerRL.setVisibility(View.GONE);
                    } else if (belbelixBannerRL.getVisibility() == View.VISIBLE) {
                            appNextBannerRL.setVisibility(View.GONE);
                            startappBannerRL.setVisibility(View.GONE);
                            belvovikBannerRL.setVisibility(View.GONE);
                            belbelixBannerRL.setVisibility(View.GONE);
                            facebookBannerRL.setVisibility(View.VISIBLE);
                    } else if (facebookBannerRL.getVisibility() == View.VISIBLE) {
                            appNextBannerRL.setVisibility(View.VISIBLE);
                            startappBannerRL.setVisibility(View.GONE);
                            belvovikBannerRL.setVisibility(View.GONE);
                            belbelixBannerRL.setVisibility(View.GONE);
                            facebookBannerRL.setVisibility(View.GONE);
                    }
                    
                    // The repost comes only after the rotation. A NullPointerException earlier in
                    // the body lands in the catch, skips this line, and ends the loop.
                    m_handler.postDelayed(m_runnable, 15000L);
				} catch(NullPointerException npe) {
				}
			}			
		};
		// The first tick runs 15 seconds after init, so the first banner shows for one full
		// period.
		m_handler.postDelayed(m_runnable, 15000L);

	}
	
	/**
	 * Spinner listener that does something only in mode 0, where it writes the position back into
	 * the owning activity. The context passed in must therefore be a BarcodeMultiple.
	 */
	class SelectedDropDown implements AdapterView.OnItemSelectedListener {

		private Context m_context;
		private int     m_mode;

		public SelectedDropDown(Context context, int mode) {
			m_context = context;
			m_mode = mode;
		}

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (m_mode==0) {  
				((BarcodeMultiple)m_context).m_selFormatPos = position;
			} 
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
	}
	

	@Override
	public void onDestroy() {
		// Removing the callback first stops the self-reposting rotation from touching views after
		// the activity is destroyed.
		if (m_handler!=null) {
			m_handler.removeCallbacks(m_runnable);
		}
        // nextInt(5) yields a value from 0 to 4, with one branch for each value, so each
        // interstitial source has a one-in-five chance. Every branch except 1 shows only when its
        // ad is loaded or ready, or when the activity is finishing, so often nothing appears.
        Random rand = new Random();
        int randInt = rand.nextInt(5);
        if (randInt==0) {
            if(appNextInterstitial != null && appNextInterstitial.isAdLoaded()) {
                    appNextInterstitial.showAd();
            }
        } else if (randInt==1) {
                StartAppAd.showAd(BarcodeMultiple.this);  
        } else if (randInt==2) {
            if(belvovikInterstitial != null && belvovikInterstitial.isAdReady()) {
                    belvovikInterstitial.show(BarcodeMultiple.this);
            }
        } else if (randInt==3) {
            // Only on a real finish, such as the exit menu item or back, and not on a
            // configuration change.
            if (isFinishing()) {
                AppBrain.getAds().showInterstitial(BarcodeMultiple.this);
            }
        } else if (randInt == 4) {
        	if (facebookInterstitial!=null && facebookInterstitial.isAdLoaded()) {
        		facebookInterstitial.show();
        	}
        }

		super.onDestroy();
		// Closed after super.onDestroy. Any later getStore call would open a fresh store.
		if (m_store!=null) {
			m_store.close();
		}
		
	}	
	

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Keys must match those read in init's restore branch.
		outState.putString("m_txtFolder",    m_txtFolder.getText().toString());
		outState.putString("m_edtWidth",     m_edtWidth.getText().toString());
		outState.putString("m_edtHeight",    m_edtHeight.getText().toString());
		outState.putInt("m_selFormatPos",    m_selFormatPos);
		outState.putInt("m_color",   m_color);
		outState.putString("m_txtFile",    m_txtFile.getText().toString());
    }



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // The ad SDK is set up, and its splash turned off, before the layout is set and init runs.
	    StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
	    StartAppAd.disableSplash(); 

		setContentView(R.layout.barcode_multiple);
	
		init(savedInstanceState);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The color chooser returns the picked color as the result code
		if (requestCode==PICK_COLOR_REQUEST && resultCode!=Activity.RESULT_CANCELED) {
	    	// RESULT_CANCELED is 0, so a chosen color whose int is 0 (fully transparent black) is
	    	// dropped like a cancel. The new color reaches the store only when make calls
	    	// savePreferences.
	    	m_color = resultCode;
			m_imgColor.setImageDrawable(new ColorDrawable(m_color));
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		// Item ids 0 and 1 are matched in onOptionsItemSelected: 0 shows the about dialog and 1
		// finishes the activity.
		menu.add(0, 0, 0, m_resources.getString(R.string.about));				
		menu.add(0, 1, 0, m_resources.getString(R.string.exit));				
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns the superclass result, not true, even for the items handled here.
		boolean res = super.onOptionsItemSelected(item);
		if (item.getItemId() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(m_resources.getString(R.string.app_name));
			builder.setMessage(m_resources.getString(R.string.about_msg));
			builder.setCancelable(false);
			builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.show();
		} else if (item.getItemId() == 1) { 
			finish(); 
		}
		return res;
	}
	
}
