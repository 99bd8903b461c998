/*
 * Activity that lets the user pick one color from a fixed palette and returns it to the caller.
 * init builds the entire screen in code: a title, a scrollable grid of color cells four per row, a
 * preview bar showing the current choice, and OK and Cancel buttons. Each cell's MyClickListener
 * writes m_selectedColor and repaints m_selectedColorView directly, so those two fields are shared
 * with that class. The starting color and rowid come from the launching intent on first creation
 * and from the saved bundle after recreation. OK sends the color back as the result code with
 * rowid as an extra, and Cancel sends RESULT_CANCELED.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appspot.sohguanh.BarcodeMakerAd.store.BarcodeMakerStore;

public class MyColorChooser extends Activity {

	public final static int DRAW_COLOR_REQUEST_1 = 1;
	public final static int DRAW_COLOR_REQUEST_2 = 2;
	public final static int DRAW_COLOR_REQUEST_3 = 3;
	public final static int DRAW_COLOR_REQUEST_4 = 4;
	public final static int DRAW_COLOR_REQUEST_5 = 5;
	public static int DEFAULT_DRAW_COLOR = Color.BLACK;  
	
	/**
	 * Palette order is grid order, left to right and top to bottom. Its 25 entries give six full
	 * rows of four and a last row of one.
	 */
	private static int[] COLOR_LIST = {Color.BLACK, Color.BLUE, Color.CYAN, Color.DKGRAY, Color.GRAY, Color.GREEN, Color.LTGRAY, Color.MAGENTA, Color.RED, Color.WHITE, Color.YELLOW,
										MyColor.LIGHT_PINK,MyColor.LIGHT_GREEN,MyColor.LIGHT_PURPLE,MyColor.BROWN,MyColor.ORANGE,MyColor.DARK_GREEN,MyColor.LIGHT_BLUE,MyColor.PURPLE, MyColor.OLIVE, MyColor.MAROON,
								  		MyColor.ANTIQUE_WHITE, MyColor.GOLDEN, MyColor.PALE_GREEN, MyColor.BIEGE};	
	/**
	 * Written by MyClickListener on each cell click. They are protected so that class, in the same
	 * package, can reach them.
	 */
	protected ImageView m_selectedColorView;
	protected int m_selectedColor;
	/**
	 * Taken from the launching intent or the saved state and echoed back unchanged in the OK
	 * result.
	 */
	protected long m_rowid;
	protected Resources m_resources;
	
	private BarcodeMakerStore m_store;
	
	/**
	 * Creates a new store when none is held or the held one reports it is not open. Otherwise it
	 * reuses the existing store.
	 */
	private BarcodeMakerStore getStore() {
		if (this.m_store == null || !this.m_store.isOpen()) {
			this.m_store = new BarcodeMakerStore(this);
		}
		return this.m_store;
	}

	public void init(Bundle savedInstanceState) {

		this.m_resources = this.getResources();
		int orientation = this.m_resources.getConfiguration().orientation;

		//Help & Title text box
		TextView titleview = new TextView(this);
		// Fixed ids 1 and 2 let the RelativeLayout rules below place the scroll view between the
		// title and the bottom block.
		titleview.setId(1);
		titleview.setPadding(10, 5, 10, 5);
		titleview.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		titleview.setText(this.m_resources.getString(R.string.text_color));
		titleview.setTypeface(Typeface.DEFAULT_BOLD);
		
		//Color Grid
		DisplayMetrics displaymetrics = new DisplayMetrics();
		// Example: on a 1080-pixel-wide screen each cell is (1080 - 40) / 4 = 260 pixels. The 40
		// covers the 5-pixel left and right margins of four cells.
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		//DisplayMetrics are calculated from the screen dimensions
		int colorWidth = (displaymetrics.widthPixels-40)/4; //minus the margins of 4 cells; colorWidth is the width of each color cell
		
		LinearLayout tlayout = new LinearLayout(this);
		tlayout.setOrientation(LinearLayout.VERTICAL);
		// With 25 colors, rows is 6 and lastRowNoOfColumn is 1. The loop fills cells 0 to 23, and
		// the block below adds cell 24.
		int rows = COLOR_LIST.length/4; //total number of rows to display all colors 
		int lastRowNoOfColumn = COLOR_LIST.length%4; //total number of colors in the last row
		// One LayoutParams instance is shared by every cell, so changing it changes all of them.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(colorWidth, 64);//64 is the height of each color cell
		layoutParams.setMargins(5, 5, 5, 5);
		for (int i=0; i<rows; i++) {
			LinearLayout lrow = new LinearLayout(this);
			for (int j=0; j<4; j++) {
				ImageView colorView = new ImageView(this);
				colorView.setImageDrawable(new ColorDrawable(COLOR_LIST[i*4+j]));
				// Each listener holds its own cell's color value, so a click needs no lookup into
				// COLOR_LIST.
				colorView.setOnClickListener(new MyClickListener(this, COLOR_LIST[i*4+j]));
				colorView.setLayoutParams(layoutParams);
				lrow.addView(colorView);				
			}
			tlayout.addView(lrow);
		}	
		
		// Skipped when the palette size is a multiple of four, so no empty row is added.
		if (lastRowNoOfColumn > 0) {
			LinearLayout lrow = new LinearLayout(this);
			for (int j=0; j<lastRowNoOfColumn; j++) {
				ImageView colorView = new ImageView(this);
				colorView.setImageDrawable(new ColorDrawable(COLOR_LIST[rows*4+j]));
				colorView.setOnClickListener(new MyClickListener(this,COLOR_LIST[rows*4+j]));
				colorView.setLayoutParams(layoutParams);
				lrow.addView(colorView);				
			}
			tlayout.addView(lrow);
		}
		
		//Scroll view for Color Grid
		ScrollView scrollview = new ScrollView(this);
		scrollview.setSmoothScrollingEnabled(true);
		scrollview.addView(tlayout);	
		
		LinearLayout llMain = new LinearLayout(this);
		llMain.setOrientation(LinearLayout.VERTICAL);
		llMain.setId(2);
		
		TextView selectedView = new TextView(this);
		selectedView.setText(this.m_resources.getString(R.string.selected_color));
		selectedView.setGravity(Gravity.CENTER_HORIZONTAL);
		llMain.addView(selectedView);
		
		// After recreation, the bundle written by onSaveInstanceState takes precedence over the
		// intent, so a color picked before rotation is kept.
		if (savedInstanceState != null) {
			//restoring from a saved state, e.g. after rotation
			int selectedColor = savedInstanceState.getInt("selectedColor");
			// A saved color of 0 is treated as absent, which leaves m_selectedColor at its field
			// default, also 0.
			if (selectedColor != 0) {
				this.m_selectedColor = selectedColor;
			}
			this.m_rowid = savedInstanceState.getLong("rowid");
		} else {		
			//just first load (running in onCreate)
			int selectedColor = this.getIntent().getIntExtra("default_color", -1);
				// If the launcher gave no default_color extra, -1 is stored as the color.
				this.m_selectedColor = selectedColor;
			
			// A missing rowid extra yields 0.
			this.m_rowid = this.getIntent().getLongExtra("rowid", 0L);
		}
		
		//Selected Color Grid
		this.m_selectedColorView = new ImageView(this);
		// Must come after the state restore above, so the preview bar starts with the restored or
		// passed-in color.
		this.m_selectedColorView.setImageDrawable(new ColorDrawable(this.m_selectedColor));
		this.m_selectedColorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 64));	//64 is the height of the selected color bar
		
		llMain.addView(this.m_selectedColorView);
		
		//Button
		LinearLayout ll = new LinearLayout(this);
		Button okBtn = new Button(this);
		okBtn.setText(this.m_resources.getString(R.string.ok));
		okBtn.setGravity(Gravity.CENTER);
		okBtn.setOnClickListener(
				new View.OnClickListener(){				
					public void onClick(View v){					
						// Builds the reply: the rowid goes in the intent, while the color itself
						// travels as the result code. The caller therefore reads the color from
						// resultCode in onActivityResult.
						Intent result = new Intent();
						// put back rowid in intent
						result.putExtra("rowid", m_rowid);
						// the selected color is returned as the result code
						MyColorChooser.this.setResult(MyColorChooser.this.m_selectedColor, result);		
						MyColorChooser.this.finish();
				}});	
		
		Button cancelBtn = new Button(this);
		cancelBtn.setText(this.m_resources.getString(R.string.cancel));
		cancelBtn.setGravity(Gravity.CENTER);
		cancelBtn.setOnClickListener(
			new View.OnClickListener(){				
				public void onClick(View v){	
					// No intent is attached, so the caller gets no rowid back on cancel.
					MyColorChooser.this.setResult(Activity.RESULT_CANCELED);		
					MyColorChooser.this.finish();
			}});	

		LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// Equal weights of 0.5 split the row evenly between OK and Cancel.
		llparams.weight = 0.5f;
		ll.setGravity(Gravity.CENTER);
		ll.addView(okBtn,llparams);
		ll.addView(cancelBtn,llparams);		
		llMain.addView(ll);
				
		RelativeLayout mainView = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mainView.addView(titleview, lp);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);	
		lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The scroll view fills the space between the title at the top and llMain at the bottom.
		// The grid therefore scrolls while the buttons stay visible.
		lp1.addRule(RelativeLayout.ABOVE, llMain.getId());
		lp1.addRule(RelativeLayout.BELOW, titleview.getId());
		mainView.addView(scrollview,lp1);
		
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainView.addView(llMain, lp2);
		
		setContentView(mainView);
	}	
	
	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which init calls; otherwise the
		// framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.init(savedInstanceState);
	}
	
	// method to save "state" of activity before device rotate or sleep
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the selected color and the row it belongs to
		outState.putInt("selectedColor", this.m_selectedColor);
		// These keys are the ones init reads back when savedInstanceState is not null.
		outState.putLong("rowid", this.m_rowid);
	}
	
	/**
	 * These lifecycle hooks only delegate to the framework, and no state here depends on start or
	 * stop.
	 */
	@Override
	public void onStart(){
		super.onStart();	
	}
	@Override	
    public void onStop(){
		super.onStop();
	}

}
