/*
 * Full-screen activity that shows one ad passed in the launching Intent: either HTML loaded into
 * an HtmlAdView, or a video rebuilt from a per-zone file cache and played in a VideoAdView.
 * Callers first store the listeners and ad id in static fields through registerListeners, so all
 * instances share one set of listeners. onCreate builds the view, onWindowFocusChanged stamps the
 * first focus time, and isCloseAllowed then gates both the close button and the back key, which
 * meet in onBackPressed. Rewarded video may get a pre-roll screen before playback and a single
 * post-roll screen before finishing. onDestroy deletes the zone's cached video, reports the close
 * and drops the listeners.
 */
package com.belvovik.mobileads;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvovik.mobileads.ads.BelvovikRewardedVideo;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.listeners.OnRewardedListener;
import com.belvovik.mobileads.models.BelvovikError;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * An belvovik ads activity that shows an HTML or a video ad.<br>
 * To start this activity, register first the listeners through the method
 * {@link #registerListeners(BelvovikListener, OnRewardedListener, int)},
 * put an instance of {@link AdData} object as extra within Intent and
 * call {@link Context#startActivity(Intent)}.
 */
public final class BelvovikActivity extends AppCompatActivity implements View.OnClickListener {

	static final String logTag = BelvovikActivity.class.getSimpleName();
	
	/**
	 * An id that is passed via registerListeners
	 * and identifies the ad that registered the listeners.
	 */
	static int activityId;
	
	/**
	 * The Belvovik listener.
	 */
	static BelvovikListener adListener;
	
	/**
	 * The Belvovik ads reward listener
	 */
	static OnRewardedListener rewardListener;
	
	/**
	 * The ad data passed with the intent.
	 */
	AdData adData;
	
	/**
	 * The ad view.
	 */
	View adView;
	/**
	 * The close btn
	 */
	View closeButton;
	
	/**
	 * The zone tag of this activity.
	 */
	private String zoneTag;
	
	/**
	 * The timestamp when the activity window first got focus.
	 */
	private long openedTime = -1;
	
	/**
	 * Whether the post-roll message is currently displayed
	 */
	private boolean postRollShown = false;
	
	/**
	 * Shows if activity is running
	 */
	private static boolean showing = false;
	
	/**
	 * Public static method to get if activity is running
	 * @return {@link #showing}
	 */
	public static boolean getShowing() {
		// Set to true in onCreate and to false in onDestroy, and shared by every instance because
		// it is static.
		return showing;
	}

    @Override
    protected final void onNewIntent(Intent intent) {
        // An instance is already on screen when another launch arrives, so the new request is
        // reported as ALREADY_DISPLAYED and this instance finishes, which in turn leads to
        // onDestroy and onAdClosed.
        if (adListener != null) {
        	adListener.onAdFailedToLoad(BelvovikError.ALREADY_DISPLAYED);
        }
        finish();
    }
	
	
	@Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any loading, so getShowing is true even while a failing load is finishing;
        // onDestroy resets it.
        showing = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Below API 16 fullscreen comes from the window flag; from API 16 the system UI flag is
        // used and the action bar is hidden.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    	// The layout must be set before the close button and the container can be looked up.
    	setContentView(R.layout.interstitial);
    	
    	closeButton = findViewById(R.id.closeButton);
    	closeButton.setOnClickListener(this);
    		
        // The zone tag keys both the SharedPreferences entries and the cache file names read
        // below.
        zoneTag = getIntent().getStringExtra("com.belvovik.mobileads.AbstractAd.AD_ZONE_TAG");
        adData = getIntent().getParcelableExtra(AdData.class.getSimpleName());
        // Only HtmlAdData and VideoAdData are handled; any other value leaves the container empty.
        if (adData instanceof HtmlAdData) {
        	HtmlAdView htmlView = new HtmlAdView(this, new HtmlAdView.HtmlAdListener() {
    			
    			@Override
    			public String handleUrl(String url) {
                    // Web URLs open in BelvovikBrowser under activityId, and market URLs open
                    // externally; both count as leaving the application. The handler returns null
                    // in every case.
                    if (BelvovikBrowser.isWebUrl(url)) {
                        // Open in BelvovikBrowser.
                        BelvovikBrowser.registerCallback(null, activityId);
                        BelvovikBrowser.launch(BelvovikActivity.this, url, activityId);
                        if (adListener != null) {
                        	adListener.onAdLeftApplication();
                        }
                    } else if (BelvovikBrowser.isMarketUrl(url)) {
                        // Open in market app
                        BelvovikBrowser.openExternal(BelvovikActivity.this, url);
                        if (adListener != null) {
                        	adListener.onAdLeftApplication();
                        }
                    }
                    // Other URLs are ignored.
    				return null;
    			}
    			
    			@Override
    			public void onOpened() {
    				// show the close button after a delay
    				closeButton.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							closeButton.setVisibility(View.VISIBLE);
						}
					}, 1500);
    				if (adListener != null) {
        				adListener.onAdOpened();
        			}
    			}
    		});
            htmlView.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
           
            // The view is attached and stored in adView before the HTML loads, so isCloseAllowed
            // sees a non-null view from the start.
            showAdView(htmlView);
            adView = htmlView;
            
            htmlView.loadHtml(((HtmlAdData)adData).html);
            
        } else if (adData instanceof VideoAdData) {
        	// Each missing, stale or unreadable cache item throws IOException, and the single
        	// catch below reports REQUEST_FAILED and finishes.
        	try {
        		VideoAdView videoView = new VideoAdView(this);
        			
        			// trying to get cached data
        			final SharedPreferences cachePreferences = videoView.getContext().getApplicationContext().getSharedPreferences(VideoAdView.CACHE_PREFS, Context.MODE_PRIVATE);
        			// Keys are the zone tag plus a suffix; for zone "abc" the URL is read from
        			// "abcvd" and the timestamp from "abctm".
        			final String cachedVideoUrl = cachePreferences.getString(zoneTag + "vd", null);
        			final long cachedVideoTimestamp = cachePreferences.getLong(zoneTag + "tm", -1);
        			// A missing timestamp means the cache entry is incomplete, so its files are
        			// deleted before failing.
        			if (cachedVideoTimestamp == -1) {
        				VideoAdView.deleteCachedVideo(zoneTag, videoView.getContext());
        				throw new IOException("Cached video file timestamp was not found. Deleting files.");
        			}
        			// cached video expires after one hour
        			if (System.currentTimeMillis() > cachedVideoTimestamp + 3600000L) {
        				VideoAdView.deleteCachedVideo(zoneTag, videoView.getContext());
        				throw new IOException("Cached video is out of date. Deleting files.");
        			}
        			// An empty URL fails without deleting the cached files.
        			if (TextUtils.isEmpty(cachedVideoUrl)) {
        				throw new IOException("Cached video source link not found");
        			}
        			videoView.videoSource = cachedVideoUrl;
	         		
	         		final File cachedDirectory = FileUtils.getCacheDirectory(videoView.getContext());
	         		if (!cachedDirectory.exists()) {
	         			throw new IOException("Cached directory not found");
	         		}
	         		// The VAST tag is read from the file zoneTag+"vst" and the video from
	         		// zoneTag+"vd" in the same directory.
	         		File file = new File(cachedDirectory, zoneTag + "vst");
	         		if (!file.exists()) {
	         			throw new IOException("Cached video for zone " + zoneTag + " not found");
	         		}
	 				try {
	 					// A parse error is wrapped in IOException so it reaches the same failure
	 					// handler.
	 					videoView.adData = VideoAdData.parse(FileUtils.readFile(file)); 
	 			    } catch (XmlPullParserException e) {
	 			    	throw new IOException("Error reading cached VAST tag for zone " + zoneTag, e);
	 			    }
         			
         			
         			file = new File(cachedDirectory, zoneTag + "vd");
	         		if (!file.exists()) {
	         			throw new IOException("Cached video for zone " + zoneTag + " not found");
	 			    }
                    // Playback uses the local cached file; videoSource only keeps the cached URL.
                    videoView.videoView.setVideoURI(Uri.fromFile(file));
                    videoView.setIsControlsVisible( true);
                    videoView.videoView.setProgressTracker(new VideoProgressTracker(videoView));
                    videoView.videoView.setListener(new MyVideoViewListener(videoView));
                    videoView.setListener(new VideoAdView.VideoAdListener() {
                        @Override
                        public void onOpened() {
                        	if (adListener != null) {
                				adListener.onAdOpened();
                			}
                        }

                        @Override
                        public void onRewardEarned() {
                            // Earning the reward reveals the close button and pays the
                            // rewardConfig amount when both the config and a reward listener
                            // exist.
                            closeButton.setVisibility(View.VISIBLE);
                            if (adData instanceof VideoAdData) {
                                VideoAdData videoAdData = (VideoAdData) adData;
                                if (videoAdData.rewardConfig != null && rewardListener != null) {
                                    rewardListener.onAdReward( videoAdData.rewardConfig.getAmount());
                                }
                            }
                        }

                        @Override
                        public void hideCloseButton() {
                            closeButton.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLeftApplication() {
                        	if (adListener != null) {
                				adListener.onAdLeftApplication();
                			}
                        }

                		@Override
                        public void onCloseRequested() {
                            // Going through onBackPressed applies the same close gating and
                            // post-roll handling as the back key.
                            onBackPressed();
                        }
                    });
                    
                    showAdView(videoView);
                    
                    adView = videoView;
                    
                    // The pre-roll screen appears only when the Intent carries the rewarded-video
                    // extra and the ad is rewardable with its reward enabled; otherwise playback
                    // starts at once.
                    if (
                            getIntent().hasExtra(BelvovikRewardedVideo.class.getSimpleName())
                                    && videoView.adData.isRewardable() && videoView.adData.rewardConfig.enabled) {
                        final VideoReward reward = ((VideoAdView) adView).getReward();
                        final View layout = getLayoutInflater().inflate(R.layout.video_pre_message, null, false);
                        final Button btn = (Button) layout.findViewById(R.id.videoStartButton);
                        final TextView label = (TextView) layout.findViewById(R.id.videoRewardLabel);
                        final ImageView image = (ImageView) layout.findViewById(R.id.videoRewardImage);

                        // An empty type falls back to the default string, and an amount of 0
                        // becomes an empty string; amount 50 with an empty type formats "50" with
                        // the default name.
                        final String name = TextUtils.isEmpty(reward.type) ? getString(R.string.video_reward_default_type) : reward.type;
                        final String amount = reward.amount == 0 ? "" : String.valueOf(reward.amount);

                        label.setTypeface(FontUtils.getBoldTypeface(this));
                        label.setText(String.format(getString(R.string.video_pre_reward_message), amount, name));

                        btn.setTypeface(FontUtils.getRegularTypeface(BelvovikActivity.this));
                        btn.setText(String.format(getString(R.string.video_reward_start_button)));
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Starting playback shows the player again, removes the overlay
                                // and starts the video.
                                findViewById(R.id.container).setVisibility(View.VISIBLE);

                                if (layout.getParent() != null) {
                                    ((ViewGroup) layout.getParent()).removeView(layout);
                                }

                                if (adView instanceof VideoAdView) {
                                    ((VideoAdView) adView).start();
                                }
                            }
                        });

                        if (!TextUtils.isEmpty(reward.imageUrl)) {
                            new ImageDownloadTask(reward.imageUrl, image, null).start();
                        }

                        layout.findViewById(R.id.closeButton)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Closing from the pre-roll screen finishes directly,
                                        // without going through isCloseAllowed.
                                        BelvovikActivity.this.finish();
                                    }
                                });

                        // The player container stays hidden while the overlay is added on top of
                        // the content.
                        findViewById(R.id.container).setVisibility(View.GONE);
                        addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {

                        videoView.start();
                    }
                
            } catch (IOException e) {
            	// onAdClosed also follows from onDestroy after this failure has been reported.
            	if (adListener != null) {
            		adListener.onAdFailedToLoad(BelvovikError.REQUEST_FAILED);
            	}
            	finish();
            }
        }
          
    }

    /**
     * Register listener in the static interface class.
     *
     * @param belvovikLis the listener of the belvovik ad
     * @param belvovikRewLis the reward listener of belvovik ad.
     * @param id an unique identifier number of the ad
     */
    public static void registerListeners(final BelvovikListener belvovikLis,
                                  final OnRewardedListener belvovikRewLis,
                                  final int id) {
        // Fields are static, so a later registration replaces an earlier one.
        BelvovikActivity.adListener = belvovikLis;
        BelvovikActivity.activityId = id;
        BelvovikActivity.rewardListener = belvovikRewLis;
    }
	    
    
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first focus is recorded; openedTime starts at -1 and later focus changes leave
        // it unchanged.
        if (hasFocus && openedTime <= 0) {
        	openedTime = System.currentTimeMillis();
        }
    }
    
    
    private void showAdView(View v) {
    	
    	FrameLayout container = (FrameLayout) findViewById(R.id.container);
        // Clearing first keeps at most one ad view in the container, and each view gets the same
        // fixed id.
        if (container.getChildCount() > 0) {
        	container.removeAllViews();
        }
        container.addView(v);
        v.setId(R.id.interstitial_ad);
    }
    
	@Override
    protected final void onDestroy() {
		// The zone's cache is removed whenever the activity ends, so a cached video is shown at
		// most once.
		VideoAdView.deleteCachedVideo(zoneTag, this);
		super.onDestroy();
		if (BelvovikActivity.adListener != null) {
			BelvovikActivity.adListener.onAdClosed();
		}
		showing = false;
		if (adView instanceof HtmlAdView) {
			((HtmlAdView)adView).destroy();
		}
		if (adView instanceof VideoAdView) {
			((VideoAdView)adView).release();
		}
		// Both listeners are dropped here, but activityId is kept.
		BelvovikActivity.adListener = null;
		BelvovikActivity.rewardListener = null;
    }
	
	
	@Override
	public final void onBackPressed() {
		// While closing is not allowed, the back key does nothing at all.
		if (isCloseAllowed()) {
			
			
			// The post-roll screen replaces the whole content the first time only. Its close
			// button calls onClick, which comes back here; postRollShown is then true, so the
			// second pass finishes.
			if (adView instanceof VideoAdView && ((VideoAdView)adView).hasPostRollMessage() && !postRollShown) {

                final VideoReward reward = ((VideoAdView) adView).getReward();
                final View layout = getLayoutInflater().inflate(R.layout.video_post_message, null, false);
                final TextView label = (TextView) layout.findViewById(R.id.videoRewardLabel);
                final ImageView image = (ImageView) layout.findViewById(R.id.videoRewardImage);

                final String name = TextUtils.isEmpty(reward.type) ? getString(R.string.video_reward_default_type) : reward.type;
                final String amount = reward.amount == 0 ? "" : String.valueOf(reward.amount);

                label.setTypeface(FontUtils.getBoldTypeface(this));
                label.setText(String.format(getString(R.string.video_post_reward_message), amount, name));

                // Without an image URL the post-roll uses the default drawable; the pre-roll
                // instead leaves the image unset.
                if (TextUtils.isEmpty(reward.imageUrl)) {
                    image.setImageResource(R.drawable.reward_default);
                } else {
                    new ImageDownloadTask(reward.imageUrl, image, null).start();
                }

                layout.findViewById(R.id.closeButton)
                        .setOnClickListener(this);

                setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                postRollShown = true;
			} else {
				finish();
			}
		}
	}
	
	
	private boolean isCloseAllowed() {	    
		// Closing is refused until the window has had focus at least once and an ad view and data
		// exist. An ad that failed to load finishes in onCreate instead.
		if (openedTime <= 0 || adView == null || adData == null) {
			return false;
		}
		
		// closing is allowed one second after the window got focus
		boolean isReady = openedTime + 1000L <= System.currentTimeMillis();
	    
	    if (isReady && adData instanceof VideoAdData) {
	        // For video, the one-second rule is not enough: the view's closeAfterPlayback must
	        // also be true.
	        isReady = ((VideoAdView)adView).closeAfterPlayback;
	    }

	    return isReady;
	}


	@Override
	public final void onClick(final View v) {
        // Only the close button id is handled, and that covers both the main layout and the
        // post-roll layout.
        if (v.getId() == R.id.closeButton) {
            onBackPressed();
        }
	}


	/**
	 * Clears listeners if activityId is the same as the static variable.
	 * @param activityId the id of the activity the interface should track
	 */
	public static void clearListeners(int activityId) {
		// Clearing only when the id matches stops an older ad from removing the listeners of a
		// newer registration; the id is reset to 0 afterwards.
		if (BelvovikActivity.activityId == activityId) {
			BelvovikActivity.activityId = 0;
	        BelvovikActivity.adListener = null;
	        BelvovikActivity.rewardListener = null;
		}
	}
}
