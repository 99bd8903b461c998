/*
 * Runs the app's home screen. It builds four animated menu buttons that open the single, multiple
 * and batch-upload flows and an app wall, stacks several banner views in a top and a bottom
 * container, and slides an info panel and a help panel in and out. A Handler re-posts one Runnable
 * every 15 seconds. Each run refreshes the top banners and moves the single visible banner in each
 * container to the next one. The chosen upload option is kept in a BarcodeMakerStore, which
 * getStore reopens on demand and which is closed when instance state is saved and on destroy.
 * Static counter and timestamp fields limit interstitials by count and by elapsed minutes.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.ads.BelvovikBannerView;
import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;
import com.appspot.sohguanh.BarcodeMakerAd.store.BarcodeMakerStore;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mobfox.sdk.interstitialads.InterstitialAdListener;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class BarcodeMaker extends Activity 
{
  public static String              TAG             = "BarcodeMaker";
  /**
   * Static, so every instance of this activity in the process shares it. init resets it to -1, and
   * each tap on the single, multiple or batch-upload button adds one. showInterstitialAd counts
   * against it and showAd reads its parity.
   */
  public static int                 loadAdCnt;
  private InterstitialAd            interstitial;    
  private com.mobfox.sdk.interstitialads.InterstitialAd mobfoxInterstitial;
  private AdView                    adView5;
  private com.mobfox.sdk.bannerads.Banner adView2;
  private Banner                    adView;
  private BelvovikBannerView          adView4;
  private AppBrainBanner            adView3;
  /**
   * Cap on loadAdCnt: once the counter reaches this value, showInterstitialAd always returns
   * false.
   */
  public static int                 INTERSTITIAL_AD_MAX  = 5;
  /**
   * Minimum gap between interstitials, in whole minutes, measured from loadAdTime.
   */
  public static int                 INTERSTITIAL_AD_SPAN = 15;
  /**
   * Wall-clock milliseconds at which showInterstitialAd last returned true. It is static like
   * loadAdCnt, so it survives activity recreation.
   */
  public static long                loadAdTime;
  /**
   * Drives the 15-second banner rotation. onDestroy removes m_runnable from this handler.
   */
  private Handler                   m_handler;
  private Runnable                  m_runnable;
  private ImageView                 m_imgInfo;
  private ImageView                 m_imgHelp;
  private LinearLayout              m_llInfo;
  private LinearLayout              m_llHelp;
  /**
   * Loaded once in init and reused on every open and close of the info and help panels.
   */
  private Animation                 m_animSlideInLeft;
  private Animation                 m_animSlideOutLeft;
  private Animation                 m_animSlideInRight;
  private Animation                 m_animSlideOutRight;
  private MyRoundRectView           m_single;
  private MyRoundRectView           m_multiple;
  private MyRoundRectView           m_batchUpload;
  private MyRoundRectView           m_moreApps;
  private Resources                 m_resources;
  /**
   * Each top banner wrapper is paired with the RelativeLayout it was built with. The runnable
   * keeps exactly one of these layouts visible at a time.
   */
  private AppnextBanner             appNextBanner;
  private RelativeLayout            appNextBannerRL;
  private BelbelixBanner           belbelixBanner;
  private RelativeLayout            belbelixBannerRL;
  private StartappBanner            startappBanner;
  private RelativeLayout            startappBannerRL;
  private BelvovikBanner              belvovikBanner;
  private RelativeLayout            belvovikBannerRL;
  private FacebookBanner            facebookBanner;
  private RelativeLayout            facebookBannerRL;
  
  /**
   * Returns true and records the time when another interstitial is allowed. It returns false once
   * loadAdCnt reaches INTERSTITIAL_AD_MAX. Example: with a count of 2, loadAdTime at 10:00 and a
   * call at 10:14:59, the gap rounds down to 14 minutes, which is below 15, so the result is false
   * and the count stays at 2.
   */
  private boolean showInterstitialAd()
  {
    boolean res = false;
    
    if(loadAdCnt<INTERSTITIAL_AD_MAX)
    {
      // A zero count is treated as the first interstitial, so it is allowed without any time check
      // and starts the clock.
      if(loadAdCnt == 0) 
      {
        loadAdTime = System.currentTimeMillis();
        loadAdCnt++;
        res = true;
      }
      else
      {
        long currentTime = System.currentTimeMillis();
        // Integer division truncates to whole minutes, so 29 minutes 59 seconds counts as 29.
        long timeDiff = (currentTime-loadAdTime)/(1000 * 60);
        if(timeDiff >= INTERSTITIAL_AD_SPAN)
        {
          // Resets the clock to this call, so the next interstitial needs another full span from
          // now.
          loadAdTime = currentTime;
          loadAdCnt++;
          res = true;
        }
      }
    }
    return res;
  }
    
  /**
   * Picks the interstitial source from the parity of loadAdCnt, and does nothing when showAd is
   * false.
   */
  private void showAd(boolean showAd)
  {
    if(showAd)
    {
      // Odd counts such as 1 or 3 use the Google InterstitialAd. Even counts use the mobfox one.
      // In Java, -1 % 2 is -1, so a count of -1 also goes to the mobfox branch.
      if(loadAdCnt %2 ==1)
      {
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() 
        {
          public void onAdLoaded() 
          {
            // onAdLoaded shows the ad immediately, so the interstitial appears as soon as loading
            // finishes. It is re-checked with isLoaded before show.
            if (interstitial.isLoaded()) 
            {
              interstitial.show();
            }
          }
          public void onAdFailedToLoad(int errorCode)
          {
          }
          public void onAdOpened()
          {
          }
          public void onAdLeftApplication()
          {
          }
          public void onAdClosed()
          {
          }
        });
      }
      else
      {
        mobfoxInterstitial = new com.mobfox.sdk.interstitialads.InterstitialAd(this);
        mobfoxInterstitial.setListener( new InterstitialAdListener()
        {
          // The mobfox interstitial is shown from its loaded callback. The other callbacks are
          // left empty.
          public void onInterstitialLoaded( com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd ) 
          { 
            interstitialAd.show(); 
          }
          public void onInterstitialShown( com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd ) 
          {
          }
          public void onInterstitialFailed( com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd, Exception exception ) 
          { 
          }
          public void onInterstitialFinished() 
          { 
          }
          public void onInterstitialClosed( com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd ) 
          { 
          }
          public void onInterstitialClicked( com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd ) 
          { 
          }
        });
        mobfoxInterstitial.setInventoryHash("YOUR_MOBFOX_INVENTORY_HASH");
        mobfoxInterstitial.load();
      }
    }
  }
  
  /**
   * Returns the cached store, or opens a new one when none exists or the cached one is no longer
   * open. The store is closed in onSaveInstanceState, so callers must always go through this
   * method instead of reading m_store directly.
   */
  private BarcodeMakerStore getStore()
  {
    if(m_store==null || !m_store.isOpen())
    {
      m_store = new BarcodeMakerStore(BarcodeMaker.this);
    }
    return m_store;
  }
  
  private void init(Bundle b)
  {
    // Resets the shared counter each time the screen is built.
    loadAdCnt = -1;
    m_resources = getResources();
    
    // Menu Buttons
    LinearLayout ll = (LinearLayout) super.findViewById(R.id.ll);
    // One LayoutParams object is shared by all four buttons. Weight 1 with FILL_PARENT splits the
    // vertical space of ll equally, with 5-pixel top and bottom margins.
    LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    lllp.setMargins(0, 5, 0, 5);
    lllp.gravity=Gravity.CENTER;
    lllp.weight = 1;
    m_single = new MyRoundRectView(this, m_resources.getString(R.string.single), 0.7f, 0.1f, super.getWindowManager());
    m_single.setLayoutParams(lllp);
    m_single.setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        // Counts the visit toward the interstitial counter before opening the screen.
        loadAdCnt++;
        Intent intent = new Intent();
        intent.setClass(BarcodeMaker.this, BarcodeSingle.class);
        startActivity(intent);
      }
    });
    m_multiple = new MyRoundRectView(this, m_resources.getString(R.string.multiple), 0.7f, 0.1f, super.getWindowManager());
    m_multiple.setLayoutParams(lllp);
    m_multiple.setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        loadAdCnt++;
        Intent intent = new Intent();
        intent.setClass(BarcodeMaker.this, BarcodeMultiple.class);
        startActivity(intent);
      }
    });
    m_batchUpload = new MyRoundRectView(this, m_resources.getString(R.string.batch_upload), 0.7f, 0.1f, super.getWindowManager());
    m_batchUpload.setLayoutParams(lllp);
    m_batchUpload.setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        loadAdCnt++;
        OptionChooserDialog optionChooserDialog = new OptionChooserDialog(BarcodeMaker.this);
        optionChooserDialog.setTitle(BarcodeMaker.this.m_resources.getString(R.string.sel_option));
        // Only one option exists, so the dialog can only report position 0.
        String[] options = new String[]{BarcodeMaker.this.m_resources.getString(R.string.upload_ftp)};
        // Preselects the option saved from the last choice.
        optionChooserDialog.setSelectedPos(getStore().getUserUploadOption());
        optionChooserDialog.setData(options);
        optionChooserDialog.setOnOptionSelectedListener(new OptionChooserDialog.OptionSelectedListener()
        {
          @Override
          public void optionSelected(OptionChooserDialog.OptionSelectedEvent obj) 
          {
            int option = obj.getSelectedOptionPos();
            // Saves the choice before acting on it, so the next opening of the dialog shows it
            // selected.
            getStore().putUserUploadOption(option);
            if(option==0)
            {
              Intent intent = new Intent();
              intent.setClass(BarcodeMaker.this, FtpPref.class);
              startActivity(intent);
            }
          }
        });
        optionChooserDialog.show();
      }
    });
    m_moreApps = new MyRoundRectView(this, m_resources.getString(R.string.more_apps), 0.7f, 0.1f, super.getWindowManager());
    m_moreApps.setLayoutParams(lllp);
    m_moreApps.setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        // The app-wall button does not touch loadAdCnt, unlike the other three buttons.
        Intent i = new Intent();
        i.setClass(BarcodeMaker.this, MyAppwall.class);
        startActivity(i);
      }
    });
    ll.addView(m_single);
    ll.addView(m_multiple);
    ll.addView(m_batchUpload);
    ll.addView(m_moreApps);
    // Buttons alternate between sliding in from the left and from the right.
    m_single.startAnimation(AnimationUtils.loadAnimation(BarcodeMaker.this, R.anim.slide_in_left));
    m_multiple.startAnimation(AnimationUtils.loadAnimation(BarcodeMaker.this, R.anim.slide_in_right));
    m_batchUpload.startAnimation(AnimationUtils.loadAnimation(BarcodeMaker.this, R.anim.slide_in_left));
    m_moreApps.startAnimation(AnimationUtils.loadAnimation(BarcodeMaker.this, R.anim.slide_in_right));
    
    // Inflated without a parent, so the layout has no params until it is added to rlTop below.
    appNextBannerRL = (RelativeLayout) BarcodeMaker.this.getLayoutInflater().inflate(R.layout.appnext_banner, null);
    appNextBanner  = new AppnextBanner("YOUR_APPNEXT_PLACEMENT_ID", appNextBannerRL, 5, this);
    // Only the first top banner starts visible. The runnable's rotation relies on exactly one
    // visible layout to find its place in the cycle.
    appNextBannerRL.setVisibility(View.VISIBLE);
    
    belbelixBannerRL = (RelativeLayout) BarcodeMaker.this.getLayoutInflater().inflate(R.layout.belbelix_banner, null);
    belbelixBanner  = new BelbelixBanner("YOUR_BELBELIX_PLACEMENT_ID", belbelixBannerRL, 5, this);
    belbelixBannerRL.setVisibility(View.GONE);
    
    startappBannerRL = (RelativeLayout) BarcodeMaker.this.getLayoutInflater().inflate(R.layout.startapp_banner, null);
    startappBanner  = new StartappBanner("YOUR_STARTAPP_APP_ID", startappBannerRL, 5, this);
    startappBannerRL.setVisibility(View.GONE);
    
    belvovikBannerRL = (RelativeLayout) BarcodeMaker.this.getLayoutInflater().inflate(R.layout.belvovik_banner, null);
    belvovikBanner  = new BelvovikBanner("YOUR_BELVOVIK_ZONE_ID", belvovikBannerRL, 5, this);
    belvovikBannerRL.setVisibility(View.GONE);
    
    facebookBannerRL = (RelativeLayout) BarcodeMaker.this.getLayoutInflater().inflate(R.layout.facebook_banner, null);
    facebookBanner  = new FacebookBanner("YOUR_FACEBOOK_PLACEMENT_ID", facebookBannerRL, 5, this);
    facebookBannerRL.setVisibility(View.GONE);
    
    adView    = new Banner(this); 
    // Unlike the other bottom banners, adView2 comes from the content layout and is not added to
    // rlBottom here. It still takes part in the visibility rotation.
    adView2   = (com.mobfox.sdk.bannerads.Banner) findViewById( R.id.adView2 );
    adView3   = new AppBrainBanner(this);
    adView4   = new BelvovikBannerView(this);
    adView4.setAdZoneId("YOUR_BELVOVIK_BANNER_ZONE_ID");
    adView4.loadAd();
    adView5   = new AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
    adView5.loadAd();
    // All five top layouts share one centered params object, so they overlap in the same spot.
    // Visibility decides which one is seen.
    RelativeLayout rlTop = (RelativeLayout) super.findViewById(R.id.rlTop);
    android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.addRule( RelativeLayout.CENTER_IN_PARENT );
    rlTop.addView(appNextBannerRL,  params);
    rlTop.addView(belbelixBannerRL,  params);
    rlTop.addView(startappBannerRL,  params);
    rlTop.addView(belvovikBannerRL,  params);
    rlTop.addView(facebookBannerRL,  params);
    RelativeLayout rlBottom = (RelativeLayout) super.findViewById(R.id.rlBottom);
    android.widget.RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params1.addRule( RelativeLayout.CENTER_IN_PARENT );
    rlBottom.addView(adView,  params1);
    rlBottom.addView(adView3, params1);
    rlBottom.addView(adView4, params1);
    rlBottom.addView(adView5, params1);
    // The bottom rotation starts from adView. The others are hidden so that only one is shown at a
    // time.
    adView.setVisibility(View.VISIBLE);
    adView2.setVisibility(View.GONE);
    adView3.setVisibility(View.GONE);
    adView4.setVisibility(View.GONE);
    adView5.setVisibility(View.GONE);
    adView2.setInventoryHash("YOUR_MOBFOX_INVENTORY_HASH");
    adView2.setRefresh(10);
    adView2.load();
    
    // Info Help
    m_animSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
    m_animSlideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
    m_animSlideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
    m_animSlideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
    m_llInfo = (LinearLayout) findViewById(R.id.llInfo);
    // Each panel has its own btnClose. Looking it up inside its panel picks the right button even
    // though the id is the same.
    final Button btnCloseInfo = (Button) m_llInfo.findViewById(R.id.btnClose);
    btnCloseInfo.setOnClickListener(new View.OnClickListener() 
    {
      public void onClick(View v) 
      {
        BarcodeMaker.this.m_llInfo.startAnimation(BarcodeMaker.this.m_animSlideOutLeft);
        // The slide-out animation is started before hiding. INVISIBLE keeps the panel's space in
        // the layout.
        BarcodeMaker.this.m_llInfo.setVisibility(View.INVISIBLE);
      }
    });
    TextView txtInfo = (TextView) m_llInfo.findViewById(R.id.txtInfo);
    txtInfo.setText(getInfo());
    // Linkify runs after setText so it scans the final text of the info panel.
    Linkify.addLinks(txtInfo, Linkify.ALL);
    m_llHelp = (LinearLayout) findViewById(R.id.llHelp);
    final Button btnCloseHelp = (Button) m_llHelp.findViewById(R.id.btnClose);
    btnCloseHelp.setOnClickListener(new View.OnClickListener() 
    {
      public void onClick(View v) 
      {
        BarcodeMaker.this.m_llHelp.startAnimation(BarcodeMaker.this.m_animSlideOutRight);
        BarcodeMaker.this.m_llHelp.setVisibility(View.INVISIBLE);
      }
    });
    TextView txtHelp = (TextView) m_llHelp.findViewById(R.id.txtHelp);
    txtHelp.setText(getHelp());
    m_imgInfo = (ImageView) findViewById(R.id.imgInfo);
    m_imgInfo.setOnClickListener(new View.OnClickListener() 
    {
      public void onClick(View v) 
      {
        // Opening info first closes help through its close button, so the two panels are never
        // open together.
        btnCloseHelp.performClick();
        BarcodeMaker.this.m_llInfo.startAnimation(BarcodeMaker.this.m_animSlideInLeft);
        BarcodeMaker.this.m_llInfo.setVisibility(View.VISIBLE);
      }
    });
    m_imgHelp = (ImageView) findViewById(R.id.imgHelp);
    m_imgHelp.setOnClickListener(new View.OnClickListener() 
    {
      public void onClick(View v) 
      {
        // Mirrors the info button: help is opened only after the info panel is closed.
        btnCloseInfo.performClick();
        BarcodeMaker.this.m_llHelp.startAnimation(BarcodeMaker.this.m_animSlideInRight);
        BarcodeMaker.this.m_llHelp.setVisibility(View.VISIBLE);
      }
    });
    m_handler = new Handler();
    // Each run asks every top banner to show again, then advances both rotations one step, then
    // schedules itself again.
    m_runnable = new Runnable() 
    {
      @Override
      public void run() 
      {
        try
        {
          // Null checks guard the banner wrappers. The layout fields below are not checked, and a
          // null among them would land in the NullPointerException catch.
          if(BarcodeMaker.this.appNextBanner!=null)
          {
            BarcodeMaker.this.appNextBanner.showAd2();
          }
          if(BarcodeMaker.this.startappBanner!=null)
          {
            BarcodeMaker.this.startappBanner.showAd2();
          }
          if(BarcodeMaker.this.belbelixBanner!=null)
          {
            BarcodeMaker.this.belbelixBanner.showAd2();
          }
          if(BarcodeMaker.this.belvovikBanner!=null)
          {
            BarcodeMaker.this.belvovikBanner.showAd2();
          }
          if(BarcodeMaker.this.facebookBanner!=null)
          {
            BarcodeMaker.this.facebookBanner.showAd2();
          }
          // Top order: appNext, startapp, belvovik, belbelix, facebook, then back to appNext.
          // Example: if startapp is visible, this run shows belvovik and hides the rest. If no
          // layout is visible, no branch matches and nothing changes.
          if(BarcodeMaker.this.appNextBannerRL.getVisibility()==View.VISIBLE)
          {
            BarcodeMaker.this.appNextBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.startappBannerRL.setVisibility(View.VISIBLE);
            BarcodeMaker.this.belvovikBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.belbelixBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.facebookBannerRL.setVisibility(View.GONE);
          }
          else if(BarcodeMaker.this.startappBannerRL.getVisibility()==View.VISIBLE)
          {
            BarcodeMaker.this.appNextBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.startappBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.belvovikBannerRL.setVisibility(View.VISIBLE);
            BarcodeMaker.this.belbelixBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.facebookBannerRL.setVisibility(View.GONE);
          }
          else if(BarcodeMaker.this.belvovikBannerRL.getVisibility()==View.VISIBLE)
          {
            BarcodeMaker.this.appNextBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.startappBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.belvovikBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.belbelixBannerRL.setVisibility(View.VISIBLE);
            BarcodeMaker.this.facebookBannerRL.setVisibility(View.GONE);
          }
          else if(BarcodeMaker.this.belbelixBannerRL.getVisibility()==View.VISIBLE)
          {
            BarcodeMaker.this.appNextBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.startappBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.belvovikBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.belbelixBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.facebookBannerRL.setVisibility(View.VISIBLE);
          }
          else if(BarcodeMaker.this.facebookBannerRL.getVisibility()==View.VISIBLE)
          {
            BarcodeMaker.this.appNextBannerRL.setVisibility(View.VISIBLE);
            BarcodeMaker.this.startappBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.belvovikBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.belbelixBannerRL.setVisibility(View.GONE);
            BarcodeMaker.this.facebookBannerRL.setVisibility(View.GONE);
          }
          // Bottom order: adView, adView2, adView3, adView4, adView5, then back to adView. Each
          // branch sets all five views, so exactly one stays visible.
          if(BarcodeMaker.this.adView.getVisibility()==View.VISIBLE)
          {
            BarcodeMaker.this.adView.setVisibility(View.GONE);
            BarcodeMaker.this.adView2.setVisibility(View.VISIBLE);
            BarcodeMaker.this.adView3.setVisibility(View.GONE);
            BarcodeMaker.this.adView4.setVisibility(View.GONE);
            BarcodeMaker.this.adView5.setVisibility(View.GONE);
          }
          else if(BarcodeMaker.this.adView2.getVisibility()==View.VISIBLE)
          {
            BarcodeMaker.this.adView.setVisibility(View.GONE);
            BarcodeMaker.this.adView2.setVisibility(View.GONE);
            BarcodeMaker.this.adView3.setVisibility(View.VISIBLE);
            BarcodeMaker.this.adView4.setVisibility(View.GONE);
            BarcodeMaker.this.adView5.setVisibility(View.GONE);
          }
          else if(BarcodeMaker.this.adView3.getVisibility()==View.VISIBLE)
          {
            BarcodeMaker.this.adView.setVisibility(View.GONE);
            BarcodeMaker.this.adView2.setVisibility(View.GONE);
            BarcodeMaker.this.adView3.setVisibility(View.GONE);
            BarcodeMaker.this.adView4.setVisibility(View.VISIBLE);
            BarcodeMaker.this.adView5.setVisibility(View.GONE);
          }
          else if(BarcodeMaker.this.adView4.getVisibility()==View.VISIBLE)
          {
            BarcodeMaker.this.adView.setVisibility(View.GONE);
            BarcodeMaker.this.adView2.setVisibility(View.GONE);
            BarcodeMaker.this.adView3.setVisibility(View.GONE);
            BarcodeMaker.this.adView4.setVisibility(View.GONE);
            BarcodeMaker.this.adView5.setVisibility(View.VISIBLE);
          }
          else if(BarcodeMaker.this.adView5.getVisibility()==View.VISIBLE)
          {
            BarcodeMaker.this.adView.setVisibility(View.VISIBLE);
            BarcodeMaker.this.adView2.setVisibility(View.GONE);
            BarcodeMaker.this.adView3.setVisibility(View.GONE);
            BarcodeMaker.this.adView4.setVisibility(View.GONE);
            BarcodeMaker.this.adView5.setVisibility(View.GONE);
          }
          // The re-post sits inside the try block. A NullPointerException thrown earlier in run
          // skips it, and no further rotations are scheduled.
          m_handler.postDelayed(m_runnable, 15000);
        }
        catch(NullPointerException npe)
        {
        }
      }
    };
    // First rotation 15 seconds after the screen is built. Later ones are scheduled by the
    // runnable itself.
    m_handler.postDelayed(m_runnable, 15000);
    AppBrain.init(this);
  }
  
  /**
   * Builds the info text from string resources, with "<p>" between the header and each paragraph.
   * Html.fromHtml turns the tags into styled text, so the resources may contain HTML.
   */
  private Spanned getInfo() 
  {
    StringBuffer bufferInfo = new StringBuffer();
    bufferInfo.append(m_resources.getString(R.string.info_sub_header));
    bufferInfo.append("<p>");
    bufferInfo.append(m_resources.getString(R.string.info_1));
    bufferInfo.append("<p>");
    bufferInfo.append(m_resources.getString(R.string.info_2));
    return Html.fromHtml(bufferInfo.toString());
  }
  
  /**
   * Same scheme as getInfo, with a header and four help paragraphs joined by "<p>".
   */
  private Spanned getHelp() 
  {
    StringBuffer bufferInfo = new StringBuffer();
    bufferInfo.append(m_resources.getString(R.string.help_sub_header));
    bufferInfo.append("<p>");
    bufferInfo.append(m_resources.getString(R.string.help_1));
    bufferInfo.append("<p>");
    bufferInfo.append(m_resources.getString(R.string.help_2));
    bufferInfo.append("<p>");
    bufferInfo.append(m_resources.getString(R.string.help_3));
    bufferInfo.append("<p>");
    bufferInfo.append(m_resources.getString(R.string.help_4));
    return Html.fromHtml(bufferInfo.toString());
  }

  
  /**
   * The ad SDKs are initialized before the layout is set. setContentView must come before init,
   * because init looks up views such as R.id.ll and R.id.rlTop in that layout.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
      super.onCreate(savedInstanceState);
      StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
      StartAppAd.disableSplash();
      Belvovik.initialize(this);
      setContentView(R.layout.main);
      init(savedInstanceState);
  }
  /**
   * Opened lazily by getStore and closed when state is saved and on destroy.
   */
  private BarcodeMakerStore m_store;
  /**
   * Closes the store when state is saved. The field keeps the closed instance, and getStore
   * replaces it on the next use because isOpen is false.
   */
  protected void onSaveInstanceState(Bundle outState) 
  {
    super.onSaveInstanceState(outState);
    if(m_store!=null)
    {
      m_store.close();
    }
  }
  @Override
  public void onStart()
  {
    super.onStart();
  }
  @Override
  public void onStop()
  {
    super.onStop();
  }
  @Override
  public void onPause()
  {
    super.onPause();
  }
  @Override
  public void onResume()
  {
    super.onResume();
  }
  @Override
  public void onDestroy()
  {
    // Removes pending runs before destruction so the rotation does not touch views of a destroyed
    // activity.
    if(m_handler!=null)
    {
      m_handler.removeCallbacks(m_runnable);
    }
    super.onDestroy();
    // Closes the store after super.onDestroy. It is also closed in onSaveInstanceState, so close
    // may be called on an already closed store.
    if(m_store!=null)
    {
      m_store.close();
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean res = super.onCreateOptionsMenu(menu);
    // Item ids 0 and 1 are what onOptionsItemSelected checks. Changing them here requires changing
    // them there too.
    menu.add(0, 0, 0,m_resources.getString(R.string.about));
    menu.add(0, 1, 0,m_resources.getString(R.string.exit));
    return res;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The superclass result is returned unchanged, whichever item was handled below.
    boolean res = super.onOptionsItemSelected(item);
    if(item.getItemId()==0)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(m_resources.getString(R.string.app_name));
      builder.setMessage(m_resources.getString(R.string.about_msg));
      // Not cancelable, so the about dialog closes only through its OK button.
      builder.setCancelable(false);
      builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      });
      builder.show();
    }
    else if(item.getItemId()==1)
    {
      // Exit finishes only this activity, which triggers onDestroy and its cleanup.
      this.finish();
    }
    return res;
  }
}
