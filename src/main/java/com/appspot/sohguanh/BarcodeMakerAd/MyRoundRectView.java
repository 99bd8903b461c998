/*
 * Custom view that sizes itself as a fraction of the screen, paints a rounded rectangle filled
 * with a sweep gradient, and draws a single-line label centered on it. Only the five-argument
 * constructor sets the paints, label, size fractions and display metrics that onMeasure and onDraw
 * read.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class MyRoundRectView extends View {

	/**
	 * These have the same RGB bytes as the MyColor colors of the same names, but a lower alpha
	 * byte, so the gradient blends with what lies beneath.
	 */
	public static int LIGHT_PINK = 0x80FFCCFF;
	public static int LIGHT_GREEN =0x80CCFF00;
	public static int LIGHT_PURPLE = 0x80CC99FF;
	
	private Paint m_paint;	
	private Paint m_paintBackground;	
	private String m_displayLabel;
	private Context m_context;
	/**
	 * Fractions of the screen height and width, not pixels. onMeasure multiplies them by the
	 * display size.
	 */
	private float m_height;
	private float m_width;
	private int m_backgrdColor;
	private DisplayMetrics m_metrics;
	
	public MyRoundRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRoundRectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyRoundRectView(Context context, String displayLabel, float width, float height, WindowManager windowManager) {
		super(context);
		this.m_context = context;
		this.m_paint = new Paint(Paint.ANTI_ALIAS_FLAG); 		
		this.m_paint.setColor(Color.BLACK);
		this.m_paint.setStrokeWidth(10);
		this.m_paint.setTextSize(18);
		
		this.m_paintBackground = new Paint(Paint.ANTI_ALIAS_FLAG); 
		
		this.m_displayLabel = displayLabel;		
		this.m_backgrdColor = Color.LTGRAY;
		this.m_width = width;
		this.m_height = height;
		this.m_metrics = new DisplayMetrics();
		// Screen size is captured once here, so onMeasure uses the display metrics from
		// construction time.
		windowManager.getDefaultDisplay().getMetrics(this.m_metrics);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		this.m_backgrdColor = color;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The gradient is centred on the view, whose size is known only from here on.
		this.m_paintBackground.setShader(new SweepGradient(w/2, h/2, new int[] { Color.WHITE,MyRoundRectView.LIGHT_PINK,MyRoundRectView.LIGHT_PURPLE,Color.WHITE }, null));
	}
	
	@Override
	public void onDraw(Canvas canvas) {			
		super.onDraw(canvas);
		// The rectangle is inset 10 pixels on the left and right, with 10-pixel corner radii.
		canvas.drawRoundRect(new RectF(10, 0, getWidth() - 10, getHeight()), 10, 10, this.m_paintBackground);
		float labelWidth = this.m_paint.measureText(this.m_displayLabel);
		Paint.FontMetrics fm = this.m_paint.getFontMetrics();
		// Font ascent is negative, so (height - ascent) / 2 puts the baseline below center by half
		// the ascent. With height 100 and ascent -20, the baseline is at 60 and the glyph tops sit
		// near 40.
		canvas.drawText(this.m_displayLabel, 0, this.m_displayLabel.length(), (getWidth() - labelWidth)/2, (getHeight() - fm.ascent)/2, this.m_paint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	    
		// Example: with m_width 0.5 on a 1080-pixel-wide display, wd is 540. Either size is raised
		// to the suggested minimum if it falls below it.
		int ht = (int)Math.floor(this.m_height * this.m_metrics.heightPixels);
		int wd = (int)Math.floor(this.m_width * this.m_metrics.widthPixels);
		if ( ht < this.getSuggestedMinimumHeight() ) {
			ht = this.getSuggestedMinimumHeight();
		}
		if ( wd < this.getSuggestedMinimumWidth() ) {
			wd = this.getSuggestedMinimumWidth();
		}
		// EXACTLY specs make the view take these sizes regardless of what the parent offered.
		super.onMeasure(MeasureSpec.makeMeasureSpec(wd,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ht,MeasureSpec.EXACTLY));
	}
}
