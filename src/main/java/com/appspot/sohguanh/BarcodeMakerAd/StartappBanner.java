/*
 * Loads a batch of native ads from the StartApp SDK and shows them in a banner made of an icon, a
 * title, a rating, an install button, a click area and a privacy view. The constructor chosen
 * decides where views are looked up. The Activity form pairs with showAd and the RelativeLayout
 * form pairs with showAd2, and each shows its first ad as soon as the load succeeds. The form with
 * neither only fills arrayList and sets loaded, leaving the caller to pass a chosen ad and layout
 * to showAd3. DownloadImage fetches icons off the UI thread.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.NativeAdPreferences;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class StartappBanner 
{
    private StartAppNativeAd      startAppNativeAd;
    /**
     * Holds the ads returned by the last successful load. It stays null after a failed load, which
     * makes showAd and showAd2 do nothing.
     */
    public  ArrayList <NativeAdDetails> arrayList;
    /**
     * Only the view-less constructor sets this to true, once ads arrive. The other constructors
     * never set it.
     */
    public  boolean               loaded;
    /**
     * Round-robin index of the next ad to show. It wraps to 0 once it reaches the list size.
     */
    private int                   currAdNumber;
    /**
     * The ad currently on screen. The click listeners read this field when tapped, so a click
     * reports the most recently shown ad.
     */
    private NativeAdDetails       nativeAd;
    private Context    			  context;
    private final Activity        activity;
    private final RelativeLayout  relativeLayout;
    
    /**
     * Call this only on an instance built with the Activity constructor, because views are found
     * through activity, which the other constructors set to null. Each call shows the next ad in
     * turn: with three ads, successive calls show indices 0, 1, 2, then 0 again.
     */
    public void showAd()
    {
    	     if (arrayList != null && !arrayList.isEmpty()) 
    	     {
    	    	if (currAdNumber>=arrayList.size())
     	        {
     	        	currAdNumber = 0;
     	        }
     	        
     	        // The post-increment shows the current index and leaves the next one ready for the
     	        // following call.
     	        nativeAd = arrayList.get(currAdNumber++);
     	        
     	        // The icon loads asynchronously, so the title and rating appear before it. The
     	        // rating is formatted to one decimal in the default locale, so 3.96 shows as 4.0.
     	        new DownloadImage((ImageView)activity.findViewById(R.id.startapp_banner_icon)).execute(nativeAd.getImageUrl());
     	        ((TextView)activity.findViewById(R.id.startapp_banner_title)).setText(nativeAd.getDescription());
     	        ((TextView)activity.findViewById(R.id.startapp_banner_rating)).setText(String.format("%.1f", nativeAd.getRating()));
     	       Button b = (Button)activity.findViewById(R.id.startapp_banner_install); 
     	       b.setText("Install");
     	       // The install button, the click area and the privacy view all report the same click
     	       // for the shown ad.
     	       b.setOnClickListener(new View.OnClickListener() 
      	       {
  	     	      @Override
  	     	      public void onClick(View v) 
  	     	      {
  	     	    	   nativeAd.sendClick(context);
  	     	      }
  	           });

     	       activity.findViewById(R.id.startapp_banner_click).setOnClickListener(new View.OnClickListener() 
     	       {
 	     	      @Override
 	     	      public void onClick(View v) 
 	     	      {
 	     	    	   nativeAd.sendClick(context);
 	     	      }
 	           });

     	       activity.findViewById(R.id.startapp_banner_privacy).setOnClickListener(new View.OnClickListener() 
     	       {
 	     	      @Override
 	     	      public void onClick(View v) 
 	     	      {
 	     	    	   nativeAd.sendClick(context);
 	     	      }
 	           });

     	     // An impression is reported on every display, including repeats after the list wraps
     	     // around.
     	     nativeAd.sendImpression(context);
             	
    	     }
    }

    /**
     * Requests numAd ads with automatic bitmap download turned off, since DownloadImage fetches
     * the icons. The first ad is shown when the batch arrives.
     */
    public StartappBanner(final String placementId, final Activity activity, final int numAd, final Context context) 
    {
         this.context = context;
         // Assigned null because the field is final. Instances built this way work with showAd
         // only.
         this.relativeLayout = null;
         this.activity = activity;
         startAppNativeAd = new StartAppNativeAd(this.context);
        final NativeAdPreferences prefs = new NativeAdPreferences()
                .setAdsNumber(numAd)
                .setAutoBitmapDownload(false)
                .setPrimaryImageSize(1);
        startAppNativeAd.loadAd(prefs, new AdEventListener() 
        {
            @Override
            public void onReceiveAd(Ad ad) 
            {
            	 arrayList = startAppNativeAd.getNativeAds();
           		 // Reset so that each newly received batch starts from its first ad.
           		 currAdNumber=0;
            	 showAd();
            }
            
            @Override
            public void onFailedToReceiveAd(Ad ad) 
            {
            }
        });	
    }
    
    /**
     * Same rotation as showAd, but views are looked up in relativeLayout, so this needs the
     * RelativeLayout constructor.
     */
    public void showAd2()
    {
    	  if (arrayList != null && !arrayList.isEmpty()) 
 	      {
 	    	if (currAdNumber>=arrayList.size())
 	        {
 	        	currAdNumber = 0;
 	        }
 	        
 	        nativeAd = arrayList.get(currAdNumber++);
 	        
 	        new DownloadImage((ImageView)relativeLayout.findViewById(R.id.startapp_banner_icon)).execute(nativeAd.getImageUrl());
 	        ((TextView)relativeLayout.findViewById(R.id.startapp_banner_title)).setText(nativeAd.getDescription());
 	        ((TextView)relativeLayout.findViewById(R.id.startapp_banner_rating)).setText(String.format("%.1f", nativeAd.getRating()));
 	       Button b = (Button)relativeLayout.findViewById(R.id.startapp_banner_install); 
  	       b.setText("Install");
  	       b.setOnClickListener(new View.OnClickListener() 
   	       {
	     	      @Override
	     	      public void onClick(View v) 
	     	      {
	     	    	   nativeAd.sendClick(context); 
	     	      }
	           });

  	       relativeLayout.findViewById(R.id.startapp_banner_click).setOnClickListener(new View.OnClickListener() 
  	       {
	     	      @Override
	     	      public void onClick(View v) 
	     	      {
	     	    	   nativeAd.sendClick(context);
	     	      }
	           });

  	       relativeLayout.findViewById(R.id.startapp_banner_privacy).setOnClickListener(new View.OnClickListener() 
  	       {
	     	      @Override
	     	      public void onClick(View v) 
	     	      {
	     	    	   nativeAd.sendClick(context);
	     	      }
	           });
    
  	     nativeAd.sendImpression(context);
          	
 	      }
    }

    /**
     * Loads ads the same way as the Activity constructor, but binds them into the given layout
     * through showAd2 when they arrive.
     */
    public StartappBanner(final String placementId, RelativeLayout relativeLayout, final int numAd, final Context context) 
    {
         this.context = context; 
         this.activity = null;
         
         // Kept as the only view root for this instance, while activity stays null.
         this.relativeLayout = relativeLayout;
         
         startAppNativeAd = new StartAppNativeAd(this.context);
        final NativeAdPreferences prefs = new NativeAdPreferences()
                .setAdsNumber(numAd)
                .setAutoBitmapDownload(false)
                .setPrimaryImageSize(1);
        startAppNativeAd.loadAd(prefs, new AdEventListener() 
        {
            @Override
            public void onReceiveAd(Ad ad) 
            {
            	 arrayList = startAppNativeAd.getNativeAds();
           		 currAdNumber=0;
            	 showAd2();
            }
            
            @Override
            public void onFailedToReceiveAd(Ad ad) 
            {
            }
        });	
    }
    
    /**
     * Shows one caller-chosen ad in the given layout without reading or changing the rotation
     * fields. The listeners capture the parameters rather than the nativeAd field. Any null
     * argument makes it do nothing.
     */
    public void showAd3(final NativeAdDetails nativeAd, final RelativeLayout relativeLayout, final Context context)
    {
    	  if (nativeAd != null && relativeLayout != null && context != null) 
 	      {
  	          new DownloadImage((ImageView)relativeLayout.findViewById(R.id.startapp_banner_icon)).execute(nativeAd.getImageUrl());
 	          ((TextView)relativeLayout.findViewById(R.id.startapp_banner_title)).setText(nativeAd.getDescription());
  	          ((TextView)relativeLayout.findViewById(R.id.startapp_banner_rating)).setText(String.format("%.1f", nativeAd.getRating()));
  	       Button b = (Button)relativeLayout.findViewById(R.id.startapp_banner_install); 
  	       b.setText("Install");
  	       b.setOnClickListener(new View.OnClickListener() 
   	       {
	     	      @Override
	     	      public void onClick(View v) 
	     	      {
	     	    	   nativeAd.sendClick(context); 
	     	      }
	           });
  	       relativeLayout.findViewById(R.id.startapp_banner_click).setOnClickListener(new View.OnClickListener() 
  	       {
	     	      @Override
	     	      public void onClick(View v) 
	     	      {
	     	    	   nativeAd.sendClick(context);
	     	      }
	           });
  	       relativeLayout.findViewById(R.id.startapp_banner_privacy).setOnClickListener(new View.OnClickListener() 
  	       {
	     	      @Override
	     	      public void onClick(View v) 
	     	      {
	     	    	   nativeAd.sendClick(context);
	     	      }
	           });
    
  	     nativeAd.sendImpression(context);
          	
 	      }
    }

    
    /**
     * Only loads ads. The caller checks loaded and reads arrayList, for example to pick an ad for
     * showAd3.
     */
    public StartappBanner(final String placementId, final int numAd, final Context context) 
    {
         this.context = context; 
         this.activity = null;
         this.relativeLayout = null;
         
         startAppNativeAd = new StartAppNativeAd(this.context);
        final NativeAdPreferences prefs = new NativeAdPreferences()
                .setAdsNumber(numAd)
                .setAutoBitmapDownload(false)
                .setPrimaryImageSize(1);
        // Stays false if the load fails, since the failure callback does nothing.
        loaded = false;
        startAppNativeAd.loadAd(prefs, new AdEventListener() 
        {
            @Override
            public void onReceiveAd(Ad ad) 
            {
            	 arrayList = startAppNativeAd.getNativeAds();
            	 loaded = true;
            }
            
            @Override
            public void onFailedToReceiveAd(Ad ad) 
            {
            }
        });	
    }

    /**
     * Fetches one image URL on a background thread, then sets the result on the given ImageView on
     * the UI thread.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> 
 	{
 		private ImageView image;
 		
 		public DownloadImage(ImageView image)
 		{
 			this.image = image;
 		}
 		
 		@Override
    	protected void onPreExecute() 
 		{
         super.onPreExecute();
 		}

 	    @Override
 	    protected Bitmap doInBackground(String... urls) 
 	    {
 	        // Only the first URL passed to execute is used.
 	        String imageURL = urls[0];
 	        Bitmap bitmap = null;
 	        // Download Image from URL
 	        try (InputStream input = new URL(imageURL).openStream())
 	        {
 	            // Decode Bitmap
 	            bitmap = BitmapFactory.decodeStream(input);
 	        } 	
 	        catch (Exception e) 
 	        {
 	            // Any failure, such as a malformed URL, a network error or undecodable data,
 	            // leaves bitmap null, so the view is left as it was.
 	            e.printStackTrace();
 	        }
 	        return bitmap;
 	    }

 	    @Override
 	    protected void onPostExecute(Bitmap result) 
 	    {
 	    	 // A null bitmap or view skips the update, keeping whatever icon was shown before.
 	    	 if (result !=null && this.image != null) 
 	    	 {
 	           this.image.setImageBitmap(result);
 	    	 }
 	    }
 	} 
}
