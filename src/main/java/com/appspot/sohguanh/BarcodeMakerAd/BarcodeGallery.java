/*
 * Shows the barcode images (.png/.jpg) found in a save folder as a grid of thumbnails, previews
 * the tapped one, and can delete the previewed file. onCreate calls init, which wires the views,
 * starts populate's background folder scan and opens a progress dialog; the scan's onPostExecute
 * closes the dialog and attaches MyGridAdapter. The activity and adapter share one m_list of
 * ListItem, whose m_imageBitmap caches a 100x100 thumbnail filled in by the adapter's background
 * decodes. m_selectedImagePos indexes m_list, with -1 meaning nothing selected, and ties grid
 * clicks to the delete button.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.appbrain.AppBrain;
import com.appspot.sohguanh.BarcodeMakerAd.store.BarcodeMakerStore;
import com.mobfox.sdk.interstitialads.InterstitialAd;
import com.mobfox.sdk.interstitialads.InterstitialAdListener;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class BarcodeGallery extends Activity {

	private GridView m_gridView;
	private MyGridAdapter<ListItem> m_adapter;
	private ImageSwitcher m_imgSelected;
	private ImageView m_imgDelete;
	private List<ListItem> m_list = new ArrayList<ListItem>();
	private static String TAG = "BarcodeGallery";
	private ProgressDialog m_progressDialog;
	private int m_selectedImagePos;
	private Resources m_resources;
	InterstitialAd mobfoxInterstitial;
	
	private BarcodeMakerStore m_store;

	/**
	 * Reuses the open store, and builds a new one when none exists yet or the last one has been
	 * closed.
	 */
	private BarcodeMakerStore getStore() {
		if (m_store == null || !m_store.isOpen()) {
			m_store = new BarcodeMakerStore(this);
		}
		return m_store;
	}

	/**
	 * The scan appends file paths to m_list on a worker thread, and the grid gets its adapter only
	 * afterwards, in onPostExecute on the UI thread.
	 */
	private void populate(final Bundle savedInstanceState) {
		AsyncTask<Void, Void, Void> m_asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... uris) {
				File rootPath = Environment.getExternalStorageDirectory();
				String saveFolder = getStore().getManyBarcodeSaveFolder();
				// A null or empty stored folder falls back to a Barcodes folder under the external
				// storage root.
				if (saveFolder == null || "".equalsIgnoreCase(saveFolder)) {
					saveFolder = rootPath + File.separator + "Barcodes";
				}
				File folderToSearch = new File(saveFolder);
				if (folderToSearch != null) {
					// The suffix match is case-sensitive, so a name like "A.PNG" is skipped;
					// listFiles returns null when the folder is missing or not a directory, which
					// the length check below absorbs.
					File[] fileList = folderToSearch.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename.endsWith(".png") || filename.endsWith(".jpg");
						}
					});
					if (fileList != null && fileList.length > 0) {
						for (int i = 0; i < fileList.length; i++) {
							m_list.add(new ListItem(fileList[i].getAbsolutePath()));
						}
					}
				}
				return null;
			}

			// This runs on the UI thread only after init has returned, so m_progressDialog,
			// created after populate is called, is already set. When no files are found, no
			// adapter is attached and the grid stays empty.
			protected void onPostExecute(Void ret) {
				m_progressDialog.cancel();
				if (!m_list.isEmpty()) {
					m_adapter = new MyGridAdapter<BarcodeGallery.ListItem>(BarcodeGallery.this, m_list);
					m_gridView.setAdapter(m_adapter);
				}
			}
		};
		m_asyncTask.execute();
	}

	private void init(Bundle savedInstanceState) {
		m_resources = getResources();
		m_store = getStore();
		m_imgSelected = (ImageSwitcher) findViewById(R.id.imgSelected);
		// Each view the switcher creates is a 100x100 ImageView that fits the whole image inside
		// its bounds.
		m_imgSelected.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				ImageView t = new ImageView(BarcodeGallery.this);
				t.setScaleType(ImageView.ScaleType.FIT_CENTER);
				t.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
				return t;
			}
		});
		Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		m_imgSelected.setInAnimation(in);
		m_imgSelected.setOutAnimation(out);
		/* setup delete button */
		m_imgDelete = (ImageView) findViewById(R.id.imgDelete);
		m_imgDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes the file on disk, drops its entry and refreshes the grid, then resets
				// the selection to -1, so a second tap without a new selection only blanks the
				// preview.
				if (m_list != null && !m_list.isEmpty() && m_selectedImagePos >= 0) {
					ListItem item = m_list.get(m_selectedImagePos);
					if (item != null) {
						item.m_imageBitmap = null;
						File f = new File(item.m_imageFilePath);
						if (f != null) {
							f.delete();
						}
						m_list.remove(m_selectedImagePos);
						m_adapter.notifyDataSetChanged();
					}
					m_selectedImagePos = -1;
				}
				// The preview is blanked to black on every tap, even when nothing was deleted.
				m_imgSelected.setImageDrawable(new ColorDrawable(android.graphics.Color.BLACK));
			}
		});
		m_gridView = (GridView) findViewById(R.id.gridView);
		m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// The preview shows the thumbnail already cached in the item, not a fresh decode
				// of the file.
				m_selectedImagePos = position;
				if (m_list != null && !m_list.isEmpty()) {
					ListItem item = m_list.get(position);
					if (item != null) {
						m_imgSelected.setImageDrawable(new BitmapDrawable(getResources(), item.m_imageBitmap));
					}
				}
			}
		});

		// Both branches set -1, so the selection saved by onSaveInstanceState is never read back
		// and a recreated screen starts with nothing selected.
		if (savedInstanceState != null) {
			m_selectedImagePos = -1;
		} else {
			m_selectedImagePos = -1;
		}

		populate(savedInstanceState);

		m_progressDialog = ProgressDialog.show(BarcodeGallery.this, null, m_resources.getString(R.string.loading));
		m_progressDialog.setIndeterminate(true);
		m_progressDialog.setCancelable(true);
		
		// The parity of BarcodeMaker.loadAdCnt chooses the ad source: on an even count an
		// interstitial loads and shows itself from onInterstitialLoaded, and on an odd count
		// AppBrain is initialised for the interstitial shown in onDestroy.
		if (BarcodeMaker.loadAdCnt % 2 == 0) {
			mobfoxInterstitial = new InterstitialAd(BarcodeGallery.this);
			mobfoxInterstitial.setListener(new InterstitialAdListener() {
				
				@Override
				public void onInterstitialShown(InterstitialAd interstitial) {
					
				}
				
				@Override
				public void onInterstitialLoaded(InterstitialAd interstitial) {
					interstitial.show();
				}
				
				@Override
				public void onInterstitialFinished() {
					
				}
				
				@Override
				public void onInterstitialFailed(InterstitialAd interstitial, Exception e) {
					
				}
				
				@Override
				public void onInterstitialClosed(InterstitialAd interstitial) {
					
				}
				
				@Override
				public void onInterstitialClicked(InterstitialAd interstitial) {
					
				}
			});
			mobfoxInterstitial.setInventoryHash("YOUR_MOBFOX_INVENTORY_HASH");
			mobfoxInterstitial.load();
		}
		else {
			AppBrain.init(BarcodeGallery.this);
		}

	}

	/**
	 * The same parity test as in init decides which ad path runs. The store is closed after
	 * super.onDestroy.
	 */
	public void onDestroy() {
		m_progressDialog.dismiss();
		if (BarcodeMaker.loadAdCnt % 2 == 0) {
			if (mobfoxInterstitial != null) {
				mobfoxInterstitial.load();
			}
		}
		else {
			// isFinishing is true only when the activity is leaving for good, not when it is being
			// recreated, for example on rotation.
			if (isFinishing()) {
		        // Show the ad when exiting the activity
		        AppBrain.getAds().showInterstitial(this);
		    }			
		}

        super.onDestroy();
		if (m_store != null) {
			m_store.close();
		}
	}

	/**
	 * The position is saved under "selectedImagePos".
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedImagePos", m_selectedImagePos);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		init(savedInstanceState);
	}

	/**
	 * Holds one image file's absolute path and, once the adapter has decoded it, its thumbnail; a
	 * null m_imageBitmap means not loaded yet or failed to decode.
	 */
	class ListItem {

		public String m_imageFilePath;
		public Bitmap m_imageBitmap;

		public ListItem(String imageFilePath) {
			this.m_imageFilePath = imageFilePath;
		}

	}

	/**
	 * Adapter over the activity's m_list (the same list object, not a copy), so removals made by
	 * the delete button appear after notifyDataSetChanged. getItem casts each ListItem to T, and
	 * getItemId returns the position.
	 */
	class MyGridAdapter<T> extends BaseAdapter {

		class ViewHolder {
			public ImageView img;
		}

		private Context m_context;
		private List<ListItem> m_list;
		private Resources m_resources;

		public MyGridAdapter(Context context, List<ListItem> objects) {
			this.m_context = context;
			this.m_resources = getResources();
			this.m_list = objects;
		}

		@Override
		public int getCount() {
			return m_list.size();
		}

		@Override
		public T getItem(int position) {
			return (T) m_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = null;
			// A fresh cell inflates the layout, tags its ImageView with the item and decodes the
			// thumbnail in the background; a recycled cell is retagged and shows the cached
			// thumbnail, or is cleared and decoded again.
			if (convertView == null) {
				itemView = getLayoutInflater().inflate(R.layout.gallery_item, null);
				final ListItem item = m_list.get(position);
				final ImageView img = (ImageView) itemView.findViewById(R.id.img);
				// The tag records which item the ImageView currently shows, so a late decode can
				// tell whether the cell has since been reused.
				img.setTag(item);
				AsyncTask<String, Void, Bitmap> m_asyncTask = new AsyncTask<String, Void, Bitmap>() {

					@Override
					protected Bitmap doInBackground(String... uris) {
						BitmapFactory.Options bmOptions = new BitmapFactory.Options();
						Bitmap m_barcodeBitmap = BitmapFactory.decodeFile(uris[0], bmOptions);
						if (m_barcodeBitmap == null) {
							return null;
						}
						// The thumbnail is stretched to exactly 100x100 whatever the source's
						// proportions, so a 400x100 barcode is squeezed to a quarter of its width.
						m_barcodeBitmap = Bitmap.createScaledBitmap(m_barcodeBitmap, 100, 100, true); // resize
						return m_barcodeBitmap;
					}

					protected void onPostExecute(Bitmap result) {
						// A file that fails to decode leaves the cell empty, and a cell rebound to
						// another item meanwhile is left to that item.
						if (result != null) {
							item.m_imageBitmap = result;
							if (img.getTag() == item) {
								img.setImageBitmap(item.m_imageBitmap);
							}
						}
					}

				};
				m_asyncTask.execute(item.m_imageFilePath);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.img = img;
				itemView.setTag(viewHolder);
			} else {
				final ListItem item = m_list.get(position);
				final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
				// Retagging before any decode finishes means a task still running for the cell's
				// earlier item fails the tag check and won't overwrite it.
				viewHolder.img.setTag(item);
				if (item.m_imageBitmap == null) {
					final ImageView img = viewHolder.img;
					// Clears the old item's image so the recycled cell doesn't show it while the
					// new decode runs.
					img.setImageBitmap(null);
					AsyncTask<String, Void, Bitmap> m_asyncTask = new AsyncTask<String, Void, Bitmap>() {

						@Override
						protected Bitmap doInBackground(String... uris) {
							BitmapFactory.Options bmOptions = new BitmapFactory.Options();
							Bitmap m_barcodeBitmap = BitmapFactory.decodeFile(uris[0], bmOptions);
							if (m_barcodeBitmap == null) {
								return null;
							}
							m_barcodeBitmap = Bitmap.createScaledBitmap(m_barcodeBitmap, 100, 100, true); // resize
							return m_barcodeBitmap;
						}

						protected void onPostExecute(Bitmap result) {
							if (result != null) {
								item.m_imageBitmap = result;
								if (img.getTag() == item) {
									img.setImageBitmap(item.m_imageBitmap);
								}
							}
						}

					};
					m_asyncTask.execute(item.m_imageFilePath);
				} else {
					viewHolder.img.setImageBitmap(item.m_imageBitmap);
				}
				itemView = convertView;
			}
			return itemView;
		}

	}

	/**
	 * Adds About (id 0) and Exit (id 1), both in group 0.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, m_resources.getString(R.string.about));
		menu.add(0, 1, 0, m_resources.getString(R.string.exit));
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result of the superclass handler is returned unchanged, whichever item was chosen.
		boolean res = super.onOptionsItemSelected(item);
		if (item.getItemId() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(m_resources.getString(R.string.app_name));
			builder.setMessage(m_resources.getString(R.string.about_msg));
			builder.setCancelable(false);
			builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		} else if (item.getItemId() == 1) {
			BarcodeGallery.this.finish();
		}
		return res;
	}

}
