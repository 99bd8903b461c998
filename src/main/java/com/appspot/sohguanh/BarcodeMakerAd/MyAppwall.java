/*
 * A full-screen ad wall: onCreate starts six AsyncTasks in parallel, one per ad source, and each
 * wraps a banner class that loads ads on its own. Each task polls its wrapper's loaded flag for up
 * to about twelve seconds. Then, on the UI thread, it inflates one layout per ad, fills it through
 * the wrapper's showAd3, slides it in and appends it to the shared LinearLayout, so the order on
 * the wall follows which source finishes first. The first task to finish closes the shared
 * progress dialog, and onDestroy cancels every task held in m_tasks.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belvovik.mobileads.Belvovik;
import com.appnext.appnextsdk.API.AppnextAd;
import com.facebook.ads.NativeAd;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.ArrayList;
import java.util.Random;

public class MyAppwall extends Activity
{
    /**
     * Shared by all tasks: whichever onPostExecute runs first cancels it, and the rest find it no
     * longer showing.
     */
    private ProgressDialog m_progressDialog;
    /**
     * The tasks start the slide-in-left and slide-in-right animations, alternating them per ad
     * within a batch.
     */
    private Animation m_animSlideInLeft;
    private Animation m_animSlideOutLeft;
    private Animation m_animSlideInRight;
    private Animation m_animSlideOutRight;
    private Animation m_animSlideInUp;

    /**
     * Each banner field is assigned by its own task, in either onPreExecute or doInBackground. The
     * worker thread polls it through its loaded flag, and onPostExecute reads it again; the field
     * stays null until its task gets that far.
     */
    private MyBanner myBanner;
    private AppnextBanner appnextBanner;
    private StartappBanner startappBanner;
    private BelvovikBanner belvovikBanner;
    private FacebookBanner facebookBanner;
    private BelbelixBanner belbelixBanner;

    /**
     * Every task appends its ad views here. The field is set in onCreate after setContentView and
     * before any task is started.
     */
    private LinearLayout ll;
    /**
     * Holds the six started tasks so onDestroy can cancel them.
     */
    private ArrayList<AsyncTask<Void, Void, Boolean>> m_tasks = new ArrayList<AsyncTask<Void, Void, Boolean>>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // SDK initialisation runs before the tasks below are started, so it has finished by the
        // time any wrapper is constructed.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        StartAppAd.disableSplash();
        Belvovik.initialize(this);

        setContentView(R.layout.my_appwall);

        m_animSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        m_animSlideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        m_animSlideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        m_animSlideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        m_animSlideInUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        ll =(LinearLayout) this.findViewById(R.id.appwall_ll);

        // Shown until the first task finishes; setCancelable lets the back key close it without
        // stopping the tasks.
        m_progressDialog = ProgressDialog.show(this, null, "Loading...");
        m_progressDialog.setIndeterminate(true);
        m_progressDialog.setCancelable(true);

        // params: number of ads to show, placement id
        m_tasks.add(new AppnextTask(new Param(5, "YOUR_APPNEXT_PLACEMENT_ID")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        // executeOnExecutor with THREAD_POOL_EXECUTOR runs the six tasks concurrently; plain
        // execute() would queue them on the serial executor, so each twelve-second wait would hold
        // up the next source.
        m_tasks.add(new StartappTask(new Param(5, "YOUR_STARTAPP_APP_ID")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        m_tasks.add(new BelvovikTask(new Param(1, "YOUR_BELVOVIK_ZONE_ID")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        m_tasks.add(new BelbelixTask(new Param(1, "YOUR_BELBELIX_PLACEMENT_ID")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        m_tasks.add(new FacebookTask(new Param(1, "YOUR_FACEBOOK_PLACEMENT_ID")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        // MyBannerTask uses numAd as a cap on ads picked at random from what loaded. The other
        // tasks pass numAd only to their wrapper's constructor and show every ad the wrapper
        // returns.
        m_tasks.add(new MyBannerTask(new Param(5, "sgh")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    /**
     * Nothing extra is saved, so a recreated activity runs onCreate again and reloads every
     * source.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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

    /**
     * cancel(true) interrupts a task still sleeping in its wait loop; a cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so it adds no views.
     */
    @Override
    public void onDestroy()
    {
        for (AsyncTask<Void, Void, Boolean> task : m_tasks)
        {
            task.cancel(true);
        }
        // Closes the dialog even when no task reached onPostExecute.
        m_progressDialog.dismiss();
        super.onDestroy();
	}

    /**
     * Per-source settings: how many ads to request or show, and the placement, zone or app id
     * passed to the wrapper.
     */
    private class Param
    {
        public int numAd;
        public String placementId;

        public Param(int numAd, String placementId)
        {
            this.numAd = numAd;
            this.placementId = placementId;
        }
    }

    /**
     * Loads ads through MyBanner and shows up to numAd of them in random order, each ad at most
     * once.
     */
    private class MyBannerTask extends AsyncTask<Void, Void, Boolean>
    {
        private Param param;

        public MyBannerTask(Param param)
        {
            this.param = param;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread and returns the wrapper's loaded flag, which stays false if
         * loading did not finish within the wait.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // The banner is built here on the worker thread, unlike the Facebook, Belbelix and
            // Belvovik wrappers, which are built in onPreExecute on the UI thread.
            myBanner = new MyBanner(param.placementId, param.numAd, MyAppwall.this);

            try
            {
                // wait for the ads to load, up to 4 retries
                int retry = 0;
                // Checks the flag before each 3000 ms sleep and stops after four sleeps, so the
                // wait is at most 12 seconds; a source that loads in 5 seconds is seen after the
                // second sleep, at 6 seconds.
                while(!myBanner.loaded && (retry < 4))
                {
                    Thread.sleep(3000);
                    retry++;
                }
            }
            catch (InterruptedException ie)
            {
                // An interrupt, such as the one from cancel(true) in onDestroy, ends the wait
                // early, and the task returns whatever loaded holds at that moment.
                ie.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return myBanner.loaded;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A false or null result skips straight to closing the progress dialog.
            if(result != null)
            {
                if(result.booleanValue() == true)
                {
                    // This is the wrapper's own list, not a copy, so the removals below empty
                    // myBanner.arrayList as ads are shown.
                    ArrayList<MyBanner.MyAd> myBannerArrayList = myBanner.arrayList;
                    if (myBannerArrayList != null && !myBannerArrayList.isEmpty())
                    {
                        Random random = new Random();
                        // Stops at numAd or when the list runs out: with numAd 5 and three loaded
                        // ads, three views are added.
                        for (int i = 0; i < param.numAd && !myBannerArrayList.isEmpty(); i++)
                        {
                            int index = random.nextInt(myBannerArrayList.size());
                            RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.my_banner, null);
                            myBanner.showAd3(myBannerArrayList.get(index), rl, MyAppwall.this);
                            // Alternates direction within this task's batch: ads 0, 2 and 4 slide
                            // in from the left, 1 and 3 from the right.
                            if (i % 2 == 0)
                            {
                                rl.startAnimation(m_animSlideInLeft);
                            }
                            else
                            {
                                rl.startAnimation(m_animSlideInRight);
                            }

                            ll.addView(rl);
                            // Removing the shown ad keeps the next random pick from repeating it.
                            myBannerArrayList.remove(index);
                        }
                    }
                }
            }
            // Every task runs this, and only the first to finish finds the dialog still open, so
            // isShowing keeps the later tasks from cancelling it again.
            if(m_progressDialog.isShowing())
            {
                m_progressDialog.cancel();
            }
        }
    }

    /**
     * Same wait-and-show flow as MyBannerTask, but the wrapper is created on the UI thread and
     * every ad in its list is shown in list order.
     */
    private class FacebookTask extends AsyncTask<Void, Void, Boolean>
    {
        private Param param;

        public FacebookTask(Param param)
        {
            this.param = param;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            facebookBanner = new FacebookBanner(param.placementId, param.numAd, MyAppwall.this);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                int retry = 0;
                // Same polling as MyBannerTask: at most four 3000 ms sleeps.
                while(!facebookBanner.loaded && (retry < 4))
                {
                    Thread.sleep(3000);
                    retry++;
                }
            }
            catch (InterruptedException ie)
            {
                ie.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return facebookBanner.loaded;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if(result != null)
            {
                if(result.booleanValue() == true)
                {
                    ArrayList<NativeAd> myBannerArrayList = facebookBanner.arrayList;
                    if(myBannerArrayList != null && !myBannerArrayList.isEmpty())
                    {
                        // Shows each element of the list; how many there are is up to
                        // FacebookBanner, which received numAd in its constructor.
                        for(int i = 0; i < myBannerArrayList.size(); i++)
                        {
                            RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.facebook_banner, null);
                            facebookBanner.showAd3(myBannerArrayList.get(i), rl, MyAppwall.this);
                            if (i % 2 == 0)
                            {
                                rl.startAnimation(m_animSlideInLeft);
                            }
                            else
                            {
                                rl.startAnimation(m_animSlideInRight);
                            }
                            ll.addView(rl);
                        }
                    }
                }
            }
            // Runs even on a false result, so a source that failed to load still closes the dialog
            // if it finishes first.
            if(m_progressDialog.isShowing())
            {
                m_progressDialog.cancel();
            }
        }
    }

    /**
     * Belbelix native ads: the wrapper is created on the UI thread, then the task waits for it to
     * load and shows every ad it returned.
     */
    private class BelbelixTask extends AsyncTask<Void, Void, Boolean>
    {
        private Param param;

        public BelbelixTask(Param param)
        {
            this.param = param;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Created on the UI thread before doInBackground starts, so the worker thread never
            // sees this field unset.
            belbelixBanner = new BelbelixBanner(param.placementId, param.numAd, MyAppwall.this);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                int retry = 0;
                while(!belbelixBanner.loaded && (retry < 4))
                {
                    Thread.sleep(3000);
                    retry++;
                }
            }
            catch (InterruptedException ie)
            {
                ie.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // False here leaves the wall without this source's ads; the other tasks are
            // unaffected.
            return belbelixBanner.loaded;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if(result != null)
            {
                if(result.booleanValue() == true)
                {
                    ArrayList<BelbelixBanner.NativeInfo> myBannerArrayList = belbelixBanner.arrayList;
                    if(myBannerArrayList != null && !myBannerArrayList.isEmpty())
                    {
                        for(int i = 0; i < myBannerArrayList.size(); i++)
                        {
                            // A fresh layout is inflated for each ad with a null parent, then
                            // attached to ll after showAd3 has been given it.
                            RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.belbelix_banner, null);
                            belbelixBanner.showAd3(myBannerArrayList.get(i), rl, MyAppwall.this);
                            if (i % 2 == 0)
                            {
                                rl.startAnimation(m_animSlideInLeft);
                            }
                            else
                            {
                                rl.startAnimation(m_animSlideInRight);
                            }
                            ll.addView(rl);
                        }
                    }
                }
            }
            if(m_progressDialog.isShowing())
            {
                m_progressDialog.cancel();
            }
        }
    }

    /**
     * Belvovik native ads: the wrapper is created on the UI thread, then the task waits for it to
     * load and shows every ad it returned.
     */
    private class BelvovikTask extends AsyncTask<Void, Void, Boolean>
    {
        private Param param;

        public BelvovikTask(Param param)
        {
            this.param = param;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Same placement as in BelbelixTask: built on the UI thread in onPreExecute, before
            // the worker starts polling it.
            belvovikBanner = new BelvovikBanner(param.placementId, param.numAd, MyAppwall.this);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                int retry = 0;
                while(!belvovikBanner.loaded && (retry < 4))
                {
                    Thread.sleep(3000);
                    retry++;
                }
            }
            catch (InterruptedException ie)
            {
                ie.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Read after the loop ends, so a source that loads during the final sleep still counts
            // as loaded.
            return belvovikBanner.loaded;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if(result != null)
            {
                if(result.booleanValue() == true)
                {
                    ArrayList<BelvovikBanner.NativeInfo> myBannerArrayList = belvovikBanner.arrayList;
                    if(myBannerArrayList != null && !myBannerArrayList.isEmpty())
                    {
                        for(int i = 0; i < myBannerArrayList.size(); i++)
                        {
                            RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.belvovik_banner, null);
                            belvovikBanner.showAd3(myBannerArrayList.get(i), rl, MyAppwall.this);
                            if (i % 2 == 0)
                            {
                                rl.startAnimation(m_animSlideInLeft);
                            }
                            else
                            {
                                rl.startAnimation(m_animSlideInRight);
                            }
                            // Views go to the end of ll, after any ads that other tasks added
                            // before this one finished.
                            ll.addView(rl);
                        }
                    }
                }
            }
            if(m_progressDialog.isShowing())
            {
                m_progressDialog.cancel();
            }
        }
    }

    /**
     * Builds its wrapper on the worker thread like MyBannerTask, then shows every ad in the
     * wrapper's list in order.
     */
    private class StartappTask extends AsyncTask<Void, Void, Boolean>
    {
        private Param param;

        public StartappTask(Param param)
        {
            this.param = param;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Receives the app id given in onCreate as its placementId, the same value passed to
            // StartAppSDK.init.
            startappBanner = new StartappBanner(param.placementId, param.numAd, MyAppwall.this);
            try
            {
                int retry = 0;
                while(!startappBanner.loaded && (retry < 4))
                {
                    Thread.sleep(3000);
                    retry++;
                }
            }
            catch (InterruptedException ie)
            {
                ie.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return startappBanner.loaded;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if(result != null)
            {
                if(result.booleanValue() == true)
                {
                    // The element type is the SDK's NativeAdDetails, and the list comes straight
                    // from the wrapper, not copied.
                    ArrayList<NativeAdDetails> myBannerArrayList = startappBanner.arrayList;
                    if(myBannerArrayList != null && !myBannerArrayList.isEmpty())
                    {
                        for(int i = 0; i < myBannerArrayList.size(); i++)
                        {
                            RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.startapp_banner, null);
                            startappBanner.showAd3(myBannerArrayList.get(i), rl, MyAppwall.this);
                            if (i % 2 == 0)
                            {
                                rl.startAnimation(m_animSlideInLeft);
                            }
                            else
                            {
                                rl.startAnimation(m_animSlideInRight);
                            }
                            ll.addView(rl);
                        }
                    }
                }
            }
            if(m_progressDialog.isShowing())
            {
                m_progressDialog.cancel();
            }
        }
    }

    /**
     * Same worker-thread construction and show-every-ad flow as StartappTask, here for
     * AppnextBanner's list of AppnextAd.
     */
    private class AppnextTask extends AsyncTask<Void, Void, Boolean>
    {
        private Param param;

        public AppnextTask(Param param)
        {
            this.param = param;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Assigned on the worker thread; onPostExecute reads appnextBanner later on the UI
            // thread, and AsyncTask runs it only after doInBackground returns.
            appnextBanner = new AppnextBanner(param.placementId, param.numAd, MyAppwall.this);
            try
            {
                int retry = 0;
                while(!appnextBanner.loaded && (retry < 4))
                {
                    Thread.sleep(3000);
                    retry++;
                }
            }
            catch (InterruptedException ie)
            {
                ie.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Returns false after about 12 seconds if the wrapper never sets loaded.
            return appnextBanner.loaded;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if(result != null)
            {
                if(result.booleanValue() == true)
                {
                    ArrayList<AppnextAd> myBannerArrayList = appnextBanner.arrayList;
                    if(myBannerArrayList != null && !myBannerArrayList.isEmpty())
                    {
                        for(int i = 0; i < myBannerArrayList.size(); i++)
                        {
                            // Each ad gets its own appnext_banner layout, so the ads become
                            // separate child views of ll.
                            RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.appnext_banner, null);
                            appnextBanner.showAd3(myBannerArrayList.get(i), rl, MyAppwall.this);
                            if (i % 2 == 0)
                            {
                                rl.startAnimation(m_animSlideInLeft);
                            }
                            else
                            {
                                rl.startAnimation(m_animSlideInRight);
                            }
                            ll.addView(rl);
                        }
                    }
                }
            }
            // Closes the dialog only if no earlier task has already done so.
            if(m_progressDialog.isShowing())
            {
                m_progressDialog.cancel();
            }
        }
    }
}
