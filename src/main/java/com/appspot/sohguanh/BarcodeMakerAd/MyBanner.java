/*
 * Loads a list of ads from a fixed JSON address on a background task and shows them one at a time
 * in a banner's views. Each constructor records where the banner lives and starts DownloadApplist
 * with a mode number. When parsing ends, mode 1 shows the first ad through the activity, mode 2
 * shows it through the given layout, and mode 3 only sets loaded so a later showAd3 call can use
 * the list. The parsed ads land in arrayList, which the task fills through its own reference to
 * the same list. Showing an ad starts a DownloadImage for its icon and wires the install, banner
 * and privacy views to open the ad's links.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

public class MyBanner {
	
	/**
	 * Reset to false when the list download starts. Set to true only when a mode 3 download
	 * finishes, whether or not any ad was parsed.
	 */
	public boolean loaded;
	/**
	 * Shared with the running DownloadApplist, which appends to this same list from its background
	 * thread. showAd and showAd2 read it once the download completes.
	 */
	public ArrayList<MyAd> arrayList;
	
	private final Activity activity;
	private final RelativeLayout relativeLayout;
	/**
	 * Index of the next ad to show. The wrap-around check in showAd and showAd2 keeps it in range
	 * before each read.
	 */
	private int currAdNumber;
	/**
	 * Ad currently shown by showAd or showAd2. The click listeners read this field when clicked,
	 * so they follow the latest ad.
	 */
	private MyAd banner_ad;
	
	private Context context;
	
	private static String DOWNLOAD_LIST_URL = "https://banner.example/static/json/applist.json";
	
	/**
	 * Fills the banner views inside the given layout from an ad the caller supplies, and does
	 * nothing if any argument is null. It neither reads nor advances currAdNumber, and it leaves
	 * banner_ad unchanged. The listeners capture the passed ad and context, so clicks keep opening
	 * this ad's links.
	 */
	public void showAd3(final MyAd banner_ad, RelativeLayout relativeLayout, final Context context) {
		if (banner_ad == null || relativeLayout == null || context == null ) {
			return;
		}
		
		ImageView banner_icon = (ImageView) relativeLayout.findViewById(R.id.sgh_banner_icon);
		DownloadImage task = new DownloadImage(banner_icon);
		// The icon loads asynchronously and appears only if its download succeeds. The text fields
		// below are set at once.
		task.execute(new String[] {banner_ad.icon});
		
		TextView banner_title = (TextView) relativeLayout.findViewById(R.id.sgh_banner_title);
		banner_title.setText(banner_ad.desc);
		
		TextView banner_rating = (TextView) relativeLayout.findViewById(R.id.sgh_banner_rating);
		banner_rating.setText(banner_ad.rating);
		
		Button banner_install = (Button) relativeLayout.findViewById(R.id.sgh_banner_install);
		banner_install.setText(banner_ad.btn_text);
		// The install button and the wider click area both open the ad's url. The privacy icon
		// opens its privacy link instead.
		banner_install.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner_ad.url));
				context.startActivity(browserIntent);
			}});
		
		relativeLayout.findViewById(R.id.sgh_banner_click).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner_ad.url));
				context.startActivity(browserIntent);
			}});
		
		ImageView banner_privacy = (ImageView) relativeLayout.findViewById(R.id.sgh_banner_privacy);
		banner_privacy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner_ad.privacy));
				context.startActivity(browserIntent);
			}}); 
		
	}
	
	/**
	 * Shows the next ad in the layout passed to the second constructor, so it needs that layout.
	 * Example with three ads: a currAdNumber of 3 wraps to 0, ad 0 is shown, and the counter
	 * becomes 1. A null or empty list leaves the views untouched.
	 */
	public void showAd2() {
		if (this.arrayList != null && !this.arrayList.isEmpty()) {
			if ((this.currAdNumber) >= arrayList.size()) {
				this.currAdNumber = 0;
			}
			// Post-increment: the ad at the current index is taken first, and then the counter
			// moves to the next slot.
			this.banner_ad = this.arrayList.get(this.currAdNumber++);
			
			ImageView banner_icon = (ImageView) relativeLayout.findViewById(R.id.sgh_banner_icon);
			DownloadImage task = new DownloadImage(banner_icon);
			task.execute(new String[] {this.banner_ad.icon});
			
			TextView banner_title = (TextView) relativeLayout.findViewById(R.id.sgh_banner_title);
			banner_title.setText(this.banner_ad.desc);
			
			TextView banner_rating = (TextView) relativeLayout.findViewById(R.id.sgh_banner_rating);
			banner_rating.setText(this.banner_ad.rating);
			
			Button banner_install = (Button) relativeLayout.findViewById(R.id.sgh_banner_install);
			banner_install.setText(this.banner_ad.btn_text);
			// These listeners read MyBanner.this.banner_ad at click time rather than capturing a
			// value, so the link matches the ad shown last.
			banner_install.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyBanner.this.banner_ad.url));
					MyBanner.this.context.startActivity(browserIntent);
				}});
			
			relativeLayout.findViewById(R.id.sgh_banner_click).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyBanner.this.banner_ad.url));
					MyBanner.this.context.startActivity(browserIntent);
				}});
			
			ImageView banner_privacy = (ImageView) relativeLayout.findViewById(R.id.sgh_banner_privacy);
			banner_privacy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyBanner.this.banner_ad.privacy));
					MyBanner.this.context.startActivity(browserIntent);
				}}); 
		}
	}
	
	
	/**
	 * Uses the same rotation as showAd2, but looks the views up in the activity given to the first
	 * constructor.
	 */
	public void showAd() {
		if (this.arrayList != null && !this.arrayList.isEmpty()) {
			if ((this.currAdNumber) >= arrayList.size()) {
				this.currAdNumber = 0;
			}
			this.banner_ad = this.arrayList.get(this.currAdNumber++);
			
			ImageView banner_icon = (ImageView) activity.findViewById(R.id.sgh_banner_icon);
			DownloadImage task = new DownloadImage(banner_icon);
			task.execute(new String[] {this.banner_ad.icon});
			
			TextView banner_title = (TextView) activity.findViewById(R.id.sgh_banner_title);
			banner_title.setText(this.banner_ad.desc);
			
			TextView banner_rating = (TextView) activity.findViewById(R.id.sgh_banner_rating);
			banner_rating.setText(this.banner_ad.rating);
			
			Button banner_install = (Button) activity.findViewById(R.id.sgh_banner_install);
			banner_install.setText(this.banner_ad.btn_text);
			banner_install.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyBanner.this.banner_ad.url));
					MyBanner.this.context.startActivity(browserIntent);
				}});
			
			activity.findViewById(R.id.sgh_banner_click).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyBanner.this.banner_ad.url));
					MyBanner.this.context.startActivity(browserIntent);
				}});
			
			ImageView banner_privacy = (ImageView) activity.findViewById(R.id.sgh_banner_privacy);
			banner_privacy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyBanner.this.banner_ad.privacy));
					MyBanner.this.context.startActivity(browserIntent);
				}}); 
		}
	}
	
	/**
	 * Each constructor starts the list download right away. The mode it passes tells onPostExecute
	 * what to do: 1 shows an ad in the activity, 2 shows one in the layout, and 3 only marks the
	 * list loaded.
	 */
	public MyBanner(String placement, Activity activity, int adCode) {
		this.activity = activity;
		this.relativeLayout = null;
		// the activity serves as the context for launching ad links
		this.context = activity;
		this.arrayList = new ArrayList<MyBanner.MyAd>();
		DownloadApplist task = new DownloadApplist(this.arrayList);
		task.execute(new DownloadApplistParam[] {new DownloadApplistParam(1,DOWNLOAD_LIST_URL)});
	}
	
	/**
	 * Mode 2: the banner views are found inside relativeLayout, and context is used to launch
	 * links.
	 */
	public MyBanner(String placement, RelativeLayout relativeLayout, int adCode, Context context) {
		this.activity = null;
		this.relativeLayout = relativeLayout;
		this.context = context;
		this.arrayList = new ArrayList<MyBanner.MyAd>();
		DownloadApplist task = new DownloadApplist(this.arrayList);
		task.execute(new DownloadApplistParam[] {new DownloadApplistParam(2,DOWNLOAD_LIST_URL)});
	}
	
	/**
	 * Mode 3: no views are bound, so ads can be shown only through showAd3 once loaded is true.
	 */
	public MyBanner(String placement, int adCode, Context context) {
		this.activity = null;
		this.relativeLayout = null;
		this.context = context;
		this.arrayList = new ArrayList<MyBanner.MyAd>();
		DownloadApplist task = new DownloadApplist(this.arrayList);
		task.execute(new DownloadApplistParam[] {new DownloadApplistParam(3,DOWNLOAD_LIST_URL)});
	}
	
	/**
	 * Carries the mode alongside the url, so doInBackground can hand it back to onPostExecute as
	 * its Integer result.
	 */
	private class DownloadApplistParam {
		public int mode;
		public String url;
		
		public DownloadApplistParam(int mode, String url) {
			this.mode = mode;
			this.url = url;
		}
	}

	private class DownloadApplist extends AsyncTask<DownloadApplistParam, Void , Integer> {
		
		/**
		 * The same list object as the banner's arrayList, so parsed ads reach the banner without
		 * copying.
		 */
		public ArrayList<MyAd> messages;
		
		public DownloadApplist(ArrayList<MyAd> arrayList) {
			this.messages = arrayList;
		}
		
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the download starts, so loaded stays false
            // the whole time the list may still be filling.
            loaded = false;
        }

		@Override
		protected Integer doInBackground(DownloadApplistParam... params) {
			// Only the first parameter is used, and the constructors always pass exactly one.
			DownloadApplistParam param = params[0];
			String applistURL = param.url;
			// Try-with-resources closes the reader and the stream whether parsing finishes or
			// throws.
			try (InputStream in = new URL(applistURL).openStream();
				JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"))) {
	        	// Expects a top-level JSON array of objects, and each object becomes one MyAd.
	        	reader.beginArray();
	        	while (reader.hasNext()) {
	        		MyAd m = new MyAd();
	        		reader.beginObject();
	        		while (reader.hasNext()) {
	        			String name = reader.nextName();
	        			if ("app".equals(name)) {
	        				m.app = reader.nextString();
	        			} else if ("url".equals(name)) {
	        				m.url = reader.nextString();
	        			} else if ("icon".equals(name)) {
	        				m.icon = reader.nextString();
	        			} else if ("desc".equals(name)) {
	        				m.desc = reader.nextString();
	        			} else if ("rating".equals(name)) {
	        				m.rating = reader.nextString();
	        			} else if ("btn_text".equals(name)) {
	        				m.btn_text = reader.nextString();
	        			} else if ("privacy".equals(name)) {
	        				m.privacy = reader.nextString();
	        			} else {
	        				// Unknown keys are skipped, so extra fields do not stop parsing. A key
	        				// that is missing leaves the matching MyAd field null.
	        				reader.skipValue();
	        			}
	        		}
	        		reader.endObject();
	        		
	        		// Each ad is added as soon as its object closes. If a later object fails to
	        		// parse, the earlier ads stay in the list.
	        		this.messages.add(m);
	        	}
	            reader.endArray();
			} catch (Exception e) {
				// Any network or JSON error is only printed. The mode is still returned, so
				// onPostExecute runs either way.
				e.printStackTrace();
			}
			return param.mode;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread after parsing. Resetting currAdNumber to 0 makes the first ad
			// shown the first one in the list. If no ads were parsed, modes 1 and 2 show nothing.
			int res = result.intValue();
			if (res == 3) {
				loaded = true;
			} else if (res == 2) {
				if (this.messages != null && !this.messages.isEmpty()) {
					MyBanner.this.currAdNumber = 0;
					MyBanner.this.showAd2();
				}
			} else if (res == 1) {
				if (this.messages != null && !this.messages.isEmpty()) {
					MyBanner.this.currAdNumber = 0;
					MyBanner.this.showAd();
				}
			}
		}
	}
	
	/**
	 * Fetches one image url in the background and decodes it into a Bitmap for the given
	 * ImageView.
	 */
	private class DownloadImage extends AsyncTask<String, Void , Bitmap> {
		
        private ImageView image;
		
		public DownloadImage(ImageView image) {
			this.image = image;
		}
		
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

		@Override
		protected Bitmap doInBackground(String... urls) {
			String imageURL = urls[0];
			Bitmap bitmap = null;
			try (InputStream in = new URL(imageURL).openStream()) {
				// decodeStream returns null when the data cannot be decoded as an image. A failure
				// to open the url also leaves bitmap null.
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {			
			// A null result leaves the ImageView showing whatever it showed before.
			if (result != null && this.image != null) {
				this.image.setImageBitmap(result);
			}
		}
	}
	
	
	/**
	 * One ad entry. Each field holds the string value of the JSON key with the same name, or null
	 * if that key was absent.
	 */
	class MyAd {
		public String app;
		public String url;
		public String icon;
		public String desc;
		public String rating;
		public String btn_text;
		public String privacy;
	}
}
