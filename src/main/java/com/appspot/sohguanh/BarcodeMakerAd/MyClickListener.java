/*
 * Handles a click on one color cell in MyColorChooser: it stores its color as the chooser's
 * selected color and repaints the preview bar with it. The context must be a MyColorChooser, or
 * the cast throws.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

class MyClickListener  
implements View.OnClickListener {

  private int m_color;
  private Context m_context;

  public MyClickListener(Context c, int color) {
	 this.m_context = c;	  
     m_color = color;
  }
  
  @Override
  public void onClick(View v) {
	
	 ((MyColorChooser)this.m_context).m_selectedColor = this.m_color;	 
	 ((MyColorChooser)this.m_context).m_selectedColorView.setImageDrawable(new ColorDrawable(this.m_color));
  }
}
