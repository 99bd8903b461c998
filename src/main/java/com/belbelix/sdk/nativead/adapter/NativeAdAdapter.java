/*
 * Wraps server-delivered native ad data as a mediation adapter that loads the ad's image
 * resources, can load and cache a VAST video, renders the result into a NativeAdView, and reports
 * load, show, click, close and video events to the NativeMediationListener. Loading runs in
 * phases: loadResources starts the resource loader, onAllResourceLoaded stores the AdData and
 * hands off to the phased listener, checkVideo runs the VAST loader, and onVideoChecked settles
 * video availability and reports the load. The destroyed flag, set by invalidateAd, gates most
 * callbacks so that listener events stop after invalidation. The nested NativeMediaView hosts the
 * video with an image fallback, MediaLayoutManager tracks those views for release, and
 * VastCacheListener rebuilds the AdData with the video's cache status.
 */
package com.belbelix.sdk.nativead.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Printer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.Dumpable;
import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.mediation.Latent;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.ViewImpressionTracker;
import com.belbelix.sdk.mediation.ViewImpressionTrackerManager;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativead.NativeAdView;
import com.belbelix.sdk.nativead.R;
import com.belbelix.sdk.nativead.media.listener.VideoCacheListener;
import com.belbelix.sdk.nativead.media.listener.VideoPlaybackListener;
import com.belbelix.sdk.nativead.mediation.NativeAdVastCacheLoader;
import com.belbelix.sdk.nativead.mediation.NativeAdVastLoader;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterRegistry;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;
import com.belbelix.sdk.nativead.mediation.PhasedLoadable;
import com.belbelix.sdk.nativeassets.mediation.NativeAdResourceLoader;
import com.belbelix.sdk.nativeassets.model.AdData;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.network.parsers.Callbacks;
import com.belbelix.sdk.vast.EventManager;
import com.belbelix.sdk.vast.EventSubscriber;
import com.belbelix.sdk.vast.VastMediaLoadingEventSubscriber;
import com.belbelix.sdk.vast.domain.CacheStatus;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.widget.NativeVastView;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The adapter is its own listener for the resource loader, VAST loader, impression tracker, media
 * views, clicks and video cache results, so every callback lands on this one instance and shares
 * its fields.
 */
public class NativeAdAdapter implements View.OnClickListener,
        Dumpable,
        Latent,
        ViewImpressionTracker.Listener,
        VideoCacheListener,
        VideoPlaybackListener,
        NativeAdVastLoader.LoadListener,
        NativeMediationAdapter,
        PhasedLoadable,
        PhasedLoadable.ResourceListener,
        NativeAdResourceLoader.Listener {

    @NonNull
    private final Context context;
    @NonNull
    private final MediaLayoutManager mediaLayoutManager;
    @NonNull
    private final NativeMediationListener mediationListener;
    @NonNull
    private final PhasedLoadable.ResourceListener phasedListener;
    @NonNull
    private final Callbacks callbacks;
    @NonNull
    private final NativeAdData nativeAdData;
    @NonNull
    private final NativeAdResourceLoader resourceLoader;
    @NonNull
    private final NativeAdVastCacheLoader vastCacheLoader;
    @NonNull
    private final NativeAdVastLoader vastLoader;
    @NonNull
    private final ViewImpressionTrackerManager impressionTrackerManager;
    @NonNull
    private final MediationLogger mediationLogger;
    @NonNull
    private final Latency.Builder latencyBuilder;

    /**
     * When false, renderAdView never builds a media view, setVideoAvailable always leaves
     * videoAvailable false, and onResourcesLoaded reports the load without a video check.
     */
    private final boolean videoAllowed;

    @Nullable
    private EventSubscriber eventSubscriber;

    @Nullable
    private AdData adData;

    /**
     * Set by invalidateAd and never cleared; it guards loadResources and the listener callbacks.
     */
    private boolean destroyed;
    /**
     * True only after setVideoAvailable found a media model; onVideoCacheFailed turns it off
     * again.
     */
    private boolean videoAvailable;

    /**
     * Builds its own resource loader, VAST cache loader and latency builder, then delegates to the
     * constructor that takes them as arguments.
     */
    public NativeAdAdapter(@NonNull final Context context,
            @Nullable final NativeAdData nativeAdData,
            @NonNull final Callbacks callbacks,
            final boolean isVideoAllowed,
            @Nullable final PhasedLoadable.ResourceListener phasedListener,
            @NonNull final NativeMediationListener mediationListener,
            @NonNull final MediationLogger mediationLogger) throws InvalidConfigurationException {

        //noinspection ConstantConditions
        this(context,
                nativeAdData,
                callbacks,
                isVideoAllowed,
                new NativeAdResourceLoader(context),
                new NativeAdVastCacheLoader(context),
                new Latency.Builder(),
                phasedListener,
                mediationListener,
                mediationLogger);
    }

    @VisibleForTesting
    NativeAdAdapter(@NonNull final Context context,
            @Nullable final NativeAdData nativeAdData,
            @NonNull final Callbacks callbacks,
            final boolean isVideoAllowed,
            @NonNull final NativeAdResourceLoader resourceLoader,
            @NonNull final NativeAdVastCacheLoader vastCacheLoader,
            @NonNull final Latency.Builder latency,
            @Nullable final PhasedLoadable.ResourceListener phasedListener,
            @NonNull final NativeMediationListener mediationListener,
            @NonNull final MediationLogger mediationLogger) throws InvalidConfigurationException {

        //noinspection ConstantConditions
        if (nativeAdData == null) {
            // Missing native data fails fast, before any field is assigned.
            throw new InvalidConfigurationException("Received wrong data for server native controller");
        }

        this.videoAllowed = isVideoAllowed;
        this.context = context;
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        // With an external listener, the resource and video phase results go to that listener
        // rather than to this adapter's onResourcesLoaded and onVideoChecked.
        this.phasedListener = (phasedListener != null) ? phasedListener : this;
        this.nativeAdData = nativeAdData;
        this.callbacks = callbacks;
        this.resourceLoader = resourceLoader;
        this.latencyBuilder = latency;
        this.vastCacheLoader = vastCacheLoader;
        // Unlike the other loaders, the VAST loader, tracker manager and media layout manager are
        // always created here.
        this.vastLoader = new NativeAdVastLoader(context);
        this.impressionTrackerManager = new ViewImpressionTrackerManager();
        this.mediaLayoutManager = new MediaLayoutManager();
    }

    @UiThread
    @Override
    public void onActivityPaused() {
        // do nothing
    }

    @UiThread
    @Override
    public void onActivityResumed() {
        // do nothing
    }

    @UiThread
    @Override
    public void onActivityDestroyed() {
        // Destroying the activity invalidates the ad, which drops later callbacks and releases
        // loaders and media views.
        invalidateAd();
    }

    @UiThread
    @Override
    public void loadAd() {
        // Starts the first phase; the resource loader answers in onAllResourceLoaded or
        // onFailedToLoad.
        loadResources(phasedListener);
    }

    @Override
    public void interruptLoadAd() {
        // invalidateAd sets destroyed, so a second interrupt does not report failure again.
        if (!destroyed) {
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @UiThread
    @Override
    public void renderAdView(@NonNull final NativeAdView nativeAdView,
            @NonNull final VisibilityChecker visibilityChecker,
            @NonNull final ImpressionOptions impressionOptions) {

        // Rendering before the resource phase has finished only logs an error; nothing is drawn
        // and no tracking starts.
        if (adData == null) {
            mediationLogger.error("[Belbelix] nativeAd does not available for showing");
            return;
        }

        // This local shadows the field: below, adData means the displayed core fields, while
        // this.adData keeps the loaded AdData.
        final NativeAdData.AdData adData = this.adData.coreAdData;
        final VastModel vastModel = this.adData.getVastModel();
        // Any media view left from an earlier render of the same NativeAdView is released and
        // detached first, so that re-rendering does not stack media views.
        removeMediaView(nativeAdView);

        // Video needs all three conditions; for example, a view with a media container but loaded
        // data without a VAST model renders as static content with a null media view.
        final boolean shouldUseVideo = videoAllowed && nativeAdView.getMediaContainerView() != null && vastModel != null;
        NativeMediaView nativeMediaView = null;
        if (shouldUseVideo) {
            // The ad's image drawable, when it has one, becomes the fallback shown if video
            // playback reports an error.
            nativeMediaView = createMediaView(
                    nativeAdView.getContext(),
                    mediaLayoutManager,
                    vastModel,
                    null != adData.image ? adData.image.drawable : null);
        }

        nativeAdView.renderAdData(adData, null, nativeMediaView);

        // A false result from the tracker manager is only logged; rendering and click wiring go
        // ahead.
        if (!impressionTrackerManager.add(nativeAdView, this, impressionOptions, visibilityChecker)) {
            mediationLogger.error("[Belbelix] nativeAd was unable to track impression");
        }

        // Every view the NativeAdView lists as clickable routes its clicks to onClick.
        setClickListeners(nativeAdView.getClickableViews());
    }

    @Override
    public void invalidateAd() {
        // destroyed is set before anything is released, so any callback arriving from this point
        // on is ignored.
        destroyed = true;
        resourceLoader.release();
        EventManager.getInstance().unsubscribe(eventSubscriber);
        clear();
    }

    @Override
    public void clear() {
        // Stops impression tracking and releases every registered media view but leaves destroyed
        // unset, so the same adapter can render again afterwards.
        impressionTrackerManager.clear();
        mediaLayoutManager.releaseMediaLayouts();
    }

    @Override
    public void recordImpression(@NonNull final View view) {
        if (!destroyed) {
            // Reports the show with the callback impression URLs; onVideoStarted sends the same
            // report when playback begins.
            mediationListener.onBannerShow(callbacks.impressionUrls);
        }
    }

    private void setClickListeners(@NonNull final Collection<View> clickableViews) {
        for (View clickableView : clickableViews) {
            clickableView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(final View view) {
        if (!destroyed) {
            // A click reports both the click and the impression URLs, then opens the destination
            // with the adapter's stored context rather than the clicked view's.
            mediationListener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
            nativeAdData.openDestinationUrl(context);
        }
    }

    @Override
    public void onClose() {
        if (!destroyed) {
            mediationListener.onBannerClose();
        }
    }

    @Override
    public void dump(@NonNull final Printer pw, @NonNull final String prefix) {
        // Prints one line with the prefix, the toString state and the identity hash in hex, then
        // lets the tracker manager dump under the same prefix.
        pw.println(prefix + "BelbelixNativeAdapter (" + toString() + ") "
                + "{" + Integer.toHexString(System.identityHashCode(this)) + "}");
        impressionTrackerManager.dump(pw, prefix);
    }

    @Override
    @NonNull
    public String toString() {
        return super.toString() +
                "; isDestroyed:" + destroyed +
                "; isVideoAllowed:" + videoAllowed +
                "; isVideoAvailable:" + videoAvailable;
    }

    @Override
    @Nullable
    public Latency getLatency() {
        // Builds a new Latency on each call from whatever start and stop measurements the builder
        // holds at that moment.
        return latencyBuilder.build();
    }


    @UiThread
    public void loadResources(@NonNull final ResourceListener listener) {
        // Reports the load start and starts the timer, then gives the loader a new AdData built
        // from the raw native data; the result comes back to this adapter, which forwards success
        // to the phasedListener field.
        if (!destroyed) {
            mediationListener.onStartLoad();
            latencyBuilder.startCdnMeasure();
            resourceLoader.load(new AdData.Builder(nativeAdData.adData).build(), this);
        }
    }

    @Override
    public void checkVideo(@NonNull final ResourceListener phasedListener) {
        // The VAST phase runs only when the loaded data has a VAST tag with non-empty XML.
        // Otherwise the listener passed in hears at once that there is no video, while VAST loader
        // results go through onLoaded and onFailed to the phasedListener field.
        if (null != adData
                && null != adData.vastTag
                && !TextUtils.isEmpty(adData.vastTag.xml)) {

            vastLoader.load(adData, this);
        } else {
            phasedListener.onVideoChecked(false, this);
        }
    }

    @Override
    public boolean isVideoAllowed() {
        return videoAllowed;
    }

    @Override
    public void notifyLoaded() {
        // After invalidation the loaded report is dropped.
        if (!destroyed) {
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public boolean isVideoAvailable() {
        return videoAvailable;
    }

    @Override
    public void setVideoAvailable(boolean isVideoAvailable) {
        // A media model is looked up only when video is allowed, reported available and data is
        // loaded; for example, isVideoAvailable true with videoAllowed false yields null and
        // leaves videoAvailable false.
        final VastMediaModel mediaModel = videoAllowed && isVideoAvailable && adData != null ? adData.getMediaModel() : null;

        if (mediaModel != null) {
            videoAvailable = true;
            // The cache listener captures the current adData, so later cache results replace
            // adData with copies of this snapshot.
            eventSubscriber = createEventSubscriber(mediaModel, new VastCacheListener(adData, this));
            // Caching and subscription start only when the model needs a subscriber; otherwise
            // videoAvailable is still true but nothing is cached here.
            if (eventSubscriber != null) {
                vastCacheLoader.load(mediaModel);
                // The subscription comes after the cache load has started, and invalidateAd undoes
                // it.
                EventManager.getInstance().subscribe(
                        eventSubscriber, VastMediaLoadingEventSubscriber.getEventActions());
            }
        } else {
            videoAvailable = false;
        }
    }

    @Nullable
    private static EventSubscriber createEventSubscriber(@NonNull final VastMediaModel mediaModel,
            @NonNull final VastCacheListener listener) {

        EventSubscriber eventSubscriber = null;
        // Returns null when the media model needs no subscriber; otherwise a subscriber for the
        // model's media URL that passes results to the given listener.
        if (mediaModel.isVastEventSubscriberRequired()) {
            final VastMediaLoadingEventSubscriber subscriber = new VastMediaLoadingEventSubscriber(mediaModel.mediaUrl);
            subscriber.setListener(listener);
            eventSubscriber = subscriber;
        }
        return eventSubscriber;
    }

    @Override
    public void onAllResourceLoaded(@NonNull final AdData adData) {
        // Stores the data without checking destroyed; the phased listener decides whether loading
        // goes on, and this adapter's own onResourcesLoaded does check.
        latencyBuilder.stopCdnMeasure();
        this.adData = adData;
        phasedListener.onResourcesLoaded(this);
    }

    @Override
    public void onFailedToLoad(@NonNull IOException e) {
        // Only a resource failure fails the whole load; a VAST failure in onFailed just reports
        // video as unavailable.
        if (!destroyed) {
            latencyBuilder.stopCdnMeasure();
            mediationLogger.error("[Belbelix] failed to load images", e);
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void onVideoStarted() {
        if (!destroyed) {
            mediationListener.onBannerShow(callbacks.impressionUrls);
        }
    }

    @Override
    public void onResourcesLoaded(@NonNull final PhasedLoadable loadable) {
        if (!destroyed) {
            // Without video the load is reported now; with video, checkVideo drives the next phase
            // and onVideoChecked sends the loaded report.
            if (videoAllowed) {
                checkVideo(this);
            } else {
                mediationListener.onBannerLoaded();
            }
        }
    }

    @Override
    public void onVideoCompleted() {
        if (!destroyed) {
            mediationListener.onVideoComplete();
        }
    }

    @Override
    public void onVideoChecked(boolean isVideoAvailable, @NonNull PhasedLoadable loadable) {
        // Availability is settled before the loaded report, so listeners already see the final
        // isVideoAvailable value.
        setVideoAvailable(isVideoAvailable);
        notifyLoaded();
    }

    @Override
    public void onVideoCached(@NonNull AdData existingAdData) {
        // The copy carries LOADED cache status with the cached URL; videoAvailable stays as it
        // was.
        adData = existingAdData;
    }

    @Override
    public void onVideoCacheFailed(@NonNull AdData existingAdData) {
        // The copy carries ERROR cache status, and video is marked unavailable.
        adData = existingAdData;
        videoAvailable = false;
    }

    @Override
    public void onLoaded(@NonNull AdData adData) {
        // After invalidation the VAST result is dropped and no phase callback is sent.
        if (destroyed) {
            return;
        }
        this.adData = adData;

        // Video counts as available exactly when the loaded data carries a media model.
        final VastMediaModel mediaModel = this.adData.getMediaModel();
        if (mediaModel != null) {
            phasedListener.onVideoChecked(true, this);
        } else {
            phasedListener.onVideoChecked(false, this);
        }
    }

    @Override
    public void onFailed(@NonNull IOException ioe) {
        // A VAST load failure reports video as unavailable rather than failing the ad.
        phasedListener.onVideoChecked(false, this);
    }

    @Override
    public int getUniqueId() {
        // Shares the registry id with ServerNativeAdAdapter.
        return NativeMediationAdapterRegistry.BELBELIX_NATIVE_UNIQUE_ID;
    }

    @SuppressWarnings("ConstantConditions")
    private static void removeMediaView(@NonNull final NativeAdView nativeAdView) {
        // Finds an earlier media view by the fixed id set in createMediaView; release drops its
        // playback listener and clears its VAST view before it is detached.
        final NativeMediaView mediaView = (NativeMediaView) nativeAdView.findViewById(R.id.avo_nativead_media_view);
        if (mediaView != null) {
            mediaView.release();
            mediaView.removeAllViews();
            nativeAdView.removeView(mediaView);
        }
    }

    @NonNull
    private NativeMediaView createMediaView(@NonNull final Context context,
            @NonNull final MediaLayoutManager mediaLayoutManager,
            @NonNull final VastModel vastModel,
            @Nullable final Drawable drawable) {
        final NativeMediaView mediaView = new NativeMediaView(context);
        mediaView.setId(R.id.avo_nativead_media_view);
        // Makes this adapter the view's playback listener and records the view so that clear can
        // release it.
        mediaLayoutManager.registerMediaLayout(mediaView, this);
        mediaView.setVast(vastModel);
        // Without a drawable the image view stays empty, so a playback error hides the whole media
        // view.
        if (null != drawable) {
            mediaView.setImage(drawable, this);
        }
        return mediaView;
    }

    /**
     * Keys are the views themselves, so registering the same view twice keeps a single entry.
     */
    private static class MediaLayoutManager {

        @NonNull
        @VisibleForTesting
        final Map<NativeMediaView, VideoPlaybackListener> mediaLayouts;

        MediaLayoutManager() {
            mediaLayouts = new HashMap<>();
        }

        @SuppressWarnings("ConstantConditions")
        public void registerMediaLayout(@NonNull final NativeMediaView mediaView, @NonNull final VideoPlaybackListener listener) {
            mediaView.setListener(listener);
            mediaLayouts.put(mediaView, listener);
        }

        @SuppressWarnings("ConstantConditions")
        public void releaseMediaLayouts() {
            // Views are released but not detached from their parents; detaching is left to
            // removeMediaView.
            for (NativeMediaView mediaLayout : mediaLayouts.keySet()) {
                mediaLayout.release();
            }
            mediaLayouts.clear();
        }
    }

    /**
     * Stacks a full-size, centered image view and VAST view on a transparent background; the image
     * starts hidden and appears only as a fallback when video reports an error.
     */
    static class NativeMediaView extends RelativeLayout
            implements NativeVastView.Listener {

        @NonNull
        final ImageView imageView;
        @NonNull
        final NativeVastView vastView;

        @Nullable
        private VideoPlaybackListener listener;

        NativeMediaView(@NonNull Context context) {
            this(context, null);
        }

        NativeMediaView(@NonNull Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        @SuppressWarnings({"ConstantConditions", "deprecation"})
        NativeMediaView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            // setup layout
            LayoutParams layoutParameters = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            setLayoutParams(layoutParameters);
            setBackgroundColor(Color.TRANSPARENT);

            // setup image view for static image
            LayoutParams imageLayoutParameters = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            imageLayoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            imageView = new ImageView(context);
            imageView.setLayoutParams(imageLayoutParameters);
            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setVisibility(GONE);
            addView(imageView);

            // setup vast view for video
            LayoutParams nativeVastViewLayoutParameters = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            nativeVastViewLayoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            vastView = new NativeVastView(context);
            vastView.setLayoutParams(nativeVastViewLayoutParameters);
            vastView.setBackgroundColor(Color.TRANSPARENT);
            // Added after the image view, so the VAST view draws on top of it.
            addView(vastView);
        }

        void setImage(@Nullable Drawable drawable, @NonNull OnClickListener listener) {
            imageView.setImageDrawable(drawable);
            imageView.setOnClickListener(listener);
        }

        void setVast(@NonNull VastModel vastModel) {
            vastView.setVast(vastModel);
        }

        void setListener(@Nullable VideoPlaybackListener listener) {
            this.listener = listener;
            // The view itself listens to the VAST view and forwards start and completion to the
            // stored playback listener, which release sets back to null.
            vastView.setListener(this);
        }

        void release() {
            // Once released, later start and completion events reach no adapter.
            listener = null;
            vastView.clear();
        }

        @Override
        public void onClick() {
            // do nothing
        }

        @Override
        public void onError() {
            // Posting runs the fallback on the view's UI thread whatever thread reported the
            // error: with an image drawable the image replaces the video, without one the whole
            // media view is hidden.
            post(new Runnable() {
                @Override
                public void run() {
                    if (imageView.getDrawable() != null) {
                        imageView.setVisibility(VISIBLE);
                        vastView.setVisibility(GONE);
                    } else {
                        setVisibility(GONE);
                    }
                }
            });
        }

        @Override
        public void onCompleted() {
            if (listener != null) {
                listener.onVideoCompleted();
            }
        }

        @Override
        public void onStarted() {
            // Starting playback makes the whole view visible again, undoing an earlier error
            // fallback, and reports the start, which the adapter counts as a show.
            setVisibility(VISIBLE);
            imageView.setVisibility(GONE);
            vastView.setVisibility(VISIBLE);
            if (listener != null) {
                listener.onVideoStarted();
            }
        }
    }

    /**
     * Turns cache outcomes from the loading event subscriber into copies of the snapshot AdData
     * whose VAST media model carries the cache status.
     */
    private static class VastCacheListener implements VastMediaLoadingEventSubscriber.Listener {

        @NonNull
        private final AdData adData;
        @NonNull
        private final VideoCacheListener cacheListener;

        VastCacheListener(@NonNull AdData adData,
                @NonNull VideoCacheListener cacheListener) {

            this.adData = adData;
            this.cacheListener = cacheListener;
        }

        @Override
        public void onLoaded(@NonNull String originUrl, @NonNull String cachedUrl) {
            // The origin URL is not used; only the cached URL goes into the LOADED status.
            cacheListener.onVideoCached(buildAdData(new CacheStatus(CacheStatus.Status.LOADED, cachedUrl)));
        }

        @Override
        public void onError(@NonNull String originUrl, @Nullable String reason) {
            // The error reason is dropped; only an ERROR status is recorded.
            cacheListener.onVideoCacheFailed(buildAdData(new CacheStatus(CacheStatus.Status.ERROR)));
        }

        @NonNull
        private AdData buildAdData(@NonNull final CacheStatus cacheStatus) {
            // The nested setters reach the media model through the VAST tag and VAST model
            // builders, and the only value they set is the cache status.
            return adData.newBuilder().setVastTag(new NativeAdData.Setter<AdData.VastTag.Builder>() {
                @Override
                public AdData.VastTag.Builder set(@NonNull AdData.VastTag.Builder builder) {
                    return builder.setVast(new VastModel.Setter<VastModel.Builder>() {
                        @Override
                        public VastModel.Builder set(@NonNull VastModel.Builder builder) {
                            return builder.setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                                @Override
                                public VastMediaModel.Builder set(@NonNull VastMediaModel.Builder builder) {
                                    return builder.setCacheStatus(cacheStatus);
                                }
                            });
                        }
                    });
                }
            }).build();
        }
    }
}
