/*
 * Shows a swipeable pager of images listed in a JSON array from the fragment arguments, and wires
 * save, share, send and wallpaper buttons that act on the page currently shown. Each button looks
 * up the current item's image URL in the host activity's image loader memory cache, falls back to
 * decoding that URL's disc-cache file, and then hands the bitmap on. Save, share and send all use
 * one external-storage file named after the URL's last segment. Share and send reuse that file
 * when it exists; otherwise SaveImageAsy writes it and then calls sharePhoto or sendPhoto again.
 * getJsonItem unwraps an optional sub-node, so both flat and nested item shapes are read the same
 * way.
 */
package com.lanterio.gudmorning;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.mk.fbcommentphoto.utils.CommonMethods;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePagerFragment extends Fragment {

	/**
	 * Key read from savedInstanceState in onActivityCreated; when present, its value overrides the
	 * "position" argument.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	ViewPager pager;
	DisplayImageOptions options;
	JSONArray jsonArray;
	HomeActivity activity;
	String arrayJson;
	/**
	 * Kept in a field so the scanner callbacks in scanPhoto can reach their own connection; each
	 * scanPhoto call replaces it.
	 */
	MediaScannerConnection msConn = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ac_image_pager, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be HomeActivity, whose actionBar, imageLoader and
		// progressHUD are used throughout.
		activity = (HomeActivity) getActivity();
		Bundle bundle = getArguments();
		assert bundle != null;
		arrayJson = bundle.getString("array");
		activity.actionBar.setTitle(bundle.getString("title"));
		try {
			// A parse error is only logged, and jsonArray keeps whatever value it had before.
			jsonArray = new JSONArray(arrayJson);
		} catch (JSONException e) {
			Log.e("JSONException", "JSONException " + e.getMessage(), e);
		}
		// The argument position defaults to 0, and saved state wins. For example, arguments giving
		// 4 with a saved value of 7 open the pager at 7.
		int pagerPosition = bundle.getInt("position", 0);
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		// cacheOnDisc lets the button handlers find a file in the disc cache when the memory cache
		// misses. RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.loading).showImageOnFail(R.drawable.ic_error)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		// Looked up through the activity's view hierarchy, which already contains this fragment's
		// view by onActivityCreated.
		pager = (ViewPager) activity.findViewById(R.id.pager);
		// The adapter is set before setCurrentItem so the position is applied to a pager that
		// already has pages.
		pager.setAdapter(new ImagePagerAdapter());
		pager.setCurrentItem(pagerPosition);
		// Page transformers take effect only from API 11 onward, so the call is skipped on older
		// devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			pager.setPageTransformer(true, new ZoomOutPageTransformer());
		Button save = (Button) activity.findViewById(R.id.savebtn);
		Button share = (Button) activity.findViewById(R.id.share);
		Button send = (Button) activity.findViewById(R.id.send);
		Button wallpaper = (Button) activity.findViewById(R.id.setwall_paper);
		// The mere presence of "action", whatever its value, switches to picking mode. Only Send
		// stays visible, and sendPhoto hands the file back as the activity result.
		if (bundle.containsKey("action")) {
			save.setVisibility(View.GONE);
			send.setVisibility(View.VISIBLE);
			share.setVisibility(View.GONE);
			wallpaper.setVisibility(View.GONE);
		}

		wallpaper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The key is the same field_images_frm URL that the adapter passes to
					// displayImage. A memory hit avoids decoding; on a miss, the disc-cache file
					// for that URL is decoded instead.
					Bitmap bitmap = activity.imageLoader
							.getMemoryCache()
							.get(getJsonItem(pager.getCurrentItem())
									.getString("field_images_frm"));
					if (bitmap == null) {
						File localFile = activity.imageLoader.getDiscCache()
								.get(getJsonItem(pager.getCurrentItem())
										.getString("field_images_frm"));
						if (localFile == null)
							Toast.makeText(activity.getApplicationContext(),
									"Image Path is null", Toast.LENGTH_LONG)
									.show();
						else {
							Bitmap bitmap2 = BitmapFactory
									.decodeFile(localFile.getAbsolutePath());
							setWallPaper(bitmap2);
						}
					} else {
						setWallPaper(bitmap);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		// === Share image

		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					Bitmap bitmap = activity.imageLoader
							.getMemoryCache()
							.get(getJsonItem(pager.getCurrentItem())
									.getString("field_images_frm"));
					if (bitmap == null) {
						File localFile = activity.imageLoader.getDiscCache()
								.get(getJsonItem(pager.getCurrentItem())
										.getString("field_images_frm"));
						if (localFile == null)
							Toast.makeText(activity.getApplicationContext(),
									"Image Path is null", Toast.LENGTH_LONG)
									.show();
						else {

							Bitmap bitmap2 = BitmapFactory
									.decodeFile(localFile.getAbsolutePath());
							// The URL is passed along as well, because sharePhoto names the saved
							// file after its last segment.
							sharePhoto(
									bitmap2,
									getJsonItem(pager.getCurrentItem()).getString(
											"field_images_frm"));
						}
					} else {
						sharePhoto(
								bitmap,
								getJsonItem(pager.getCurrentItem()).getString(
										"field_images_frm"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// ========= Save Image =========//
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					Bitmap bitmap = activity.imageLoader
							.getMemoryCache()
							.get(getJsonItem(pager.getCurrentItem())
									.getString("field_images_frm"));
					if (bitmap == null) {
						Toast.makeText(activity.getApplicationContext(), "Start Saving in Gallery....",
								Toast.LENGTH_LONG).show();
						File localFile = activity.imageLoader.getDiscCache()
								.get(getJsonItem(pager.getCurrentItem())
										.getString("field_images_frm"));
						if (localFile == null)
							Toast.makeText(activity.getApplicationContext(),
									"Image Path is null", Toast.LENGTH_LONG)
									.show();
						else {
							bitmap = BitmapFactory.decodeFile(localFile
									.getAbsolutePath());
							// afterSave 0 makes onPostExecute show only the success toast, with no
							// follow-up action.
							new SaveImageAsy(
									0,
									getJsonItem(pager.getCurrentItem()).getString(
											"field_images_frm"), bitmap)
									.execute();
						}
					} else {
						Toast.makeText(activity.getApplicationContext(),
								"Start saving in Gallery.....",
								Toast.LENGTH_LONG).show();
						new SaveImageAsy(
								0, getJsonItem(pager.getCurrentItem())
										.getString("field_images_frm"), bitmap)
								.execute();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					Bitmap bitmap = activity.imageLoader
							.getMemoryCache()
							.get(getJsonItem(pager.getCurrentItem())
									.getString("field_images_frm"));
					if (bitmap == null) {
						File localFile = activity.imageLoader.getDiscCache()
								.get(getJsonItem(pager.getCurrentItem())
										.getString("field_images_frm"));
						if (localFile == null)
							Toast.makeText(activity.getApplicationContext(),
									"Image Path is null", Toast.LENGTH_LONG)
									.show();
						else {

							Bitmap bitmap2 = BitmapFactory
									.decodeFile(localFile.getAbsolutePath());
							sendPhoto(
									bitmap2,
									getJsonItem(pager.getCurrentItem()).getString(
											"field_images_frm"));
						}

					} else {
						// Send follows the same lookup as share, but the result goes back to the
						// caller through sendPhoto.
						sendPhoto(
								bitmap,
								getJsonItem(pager.getCurrentItem()).getString(
										"field_images_frm"));

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Writes a bitmap through savePhoto on a background thread, then dispatches on afterSave: 0
	 * shows a toast, 1 shares, and any other value (3 here) sends.
	 */
	public class SaveImageAsy extends AsyncTask<Void, Void, Boolean> {

		private String url;
		private Bitmap bitmap;
		private int afterSave;

		public SaveImageAsy(int afterSave, String url, Bitmap bitmap) {
			this.afterSave = afterSave;
			this.url = url;
			this.bitmap = bitmap;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return savePhoto(bitmap, url);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The HUD is shown on the UI thread before the write starts, and onPostExecute
			// dismisses it whether the save succeeded or failed.
			activity.progressHUD.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			activity.progressHUD.dismiss();

			// After a successful save, sharePhoto and sendPhoto find the file on disk, so this call
			// does not start another save.
			if (!result)
				Toast.makeText(activity, "Saving failed", Toast.LENGTH_LONG).show();
			else if (afterSave == 1)
				sharePhoto(bitmap, url);
			else if (afterSave == 0)
				Toast.makeText(activity, "Sucessfully Saved..",
						Toast.LENGTH_LONG).show();
			else
				sendPhoto(bitmap, url);
		}
	}

	/**
	 * Builds one page per array element. Each page is inflated fresh in instantiateItem and
	 * removed in destroyItem, with no view reuse.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		/**
		 * Initialised when the adapter is constructed, so activity must already be set;
		 * onActivityCreated assigns it before creating the adapter.
		 */
		private LayoutInflater inflater = activity.getLayoutInflater();

		ImagePagerAdapter() {
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// The count is read from jsonArray each time ViewPager asks for it.
			return jsonArray.length();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// attachToRoot is false because the page is added explicitly below, and the returned
			// view is the key object that isViewFromObject compares.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			FrameLayout frame = (FrameLayout) imageLayout.findViewById(R.id.fram);
			final ImageView imageView = new ImageView(activity);
			frame.addView(imageView);
			JSONObject jsonObject = getJsonItem(position);
			try {
				// The listener shows the shared HUD when a load starts and dismisses it on failure
				// or completion. ViewPager also creates neighbouring pages, so several loads can
				// drive the same HUD at once.
				activity.imageLoader.displayImage(jsonObject.getString("field_images_frm"), imageView, options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								activity.progressHUD.show();
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								String message = null;
								// Only the reasons listed here get a message text.
								switch (failReason.getType()) {
								case IO_ERROR:
									message = "Input/Output error";
									break;
								case DECODING_ERROR:
									message = "Image can't be decoded";
									break;
								case NETWORK_DENIED:
									message = "Downloads are denied";
									break;
								case OUT_OF_MEMORY:
									message = "Out Of Memory error";
									break;
								case UNKNOWN:
									message = "Unknown error";
									break;
								}
								Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

								activity.progressHUD.dismiss();
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								activity.progressHUD.dismiss();
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Index 0 puts the new page first in the container's child order.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so restoreState has nothing to read.
			return null;
		}

	}

	/**
	 * Returns the SUB_NODE object when the element has one, and otherwise the element itself. On a
	 * JSONException, such as a position out of range or an element that is not an object, it
	 * returns null.
	 */
	private JSONObject getJsonItem(int position) {
		JSONObject object = null;
		try {
			JSONObject jsonObject = jsonArray.getJSONObject(position);
			if (jsonObject.has(getString(R.string.SUB_NODE)))
				object = jsonArray.getJSONObject(position).getJSONObject(
						getString(R.string.SUB_NODE));
			else
				object = jsonObject;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Writes to "tamil_comment" under external storage, using the URL's last segment as the file
	 * name. The content is always JPEG at quality 100, whatever the name's extension. mkdir's
	 * result is ignored because the folder may already exist. A failed write returns false and
	 * removes the half-written file; the media scan runs only after a complete write, and its
	 * failure is swallowed.
	 */
	public boolean savePhoto(Bitmap bitmap, String imgsrc) {
		File imagepath = new File(Environment.getExternalStorageDirectory(),
				"tamil_comment");
		imagepath.mkdir();
		File file = new File(imagepath, getName(imgsrc));

		FileOutputStream fos = null;
		boolean saved = false;

		try {
			fos = new FileOutputStream(file);
			// compress reports a failed write, such as a full disc, by returning false.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos))
				throw new IOException("The image could not be written");
			fos.flush();
			fos.close();
			saved = true;

			scanPhoto(file.toString());
		} catch (Exception e) {
			if (!saved && fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
				file.delete();
			}
		}
		return saved;
	}

	/**
	 * Builds the same path as savePhoto. If the file is missing, a save with afterSave 1 runs and
	 * calls back here once the file exists; otherwise a chooser opens with a file URI.
	 */
	public void sharePhoto(Bitmap bitmap, String imgsrc) {

		File imagepath = new File(Environment.getExternalStorageDirectory(),
				"tamil_comment");
		imagepath.mkdir();
		File file = new File(imagepath, getName(imgsrc));
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		Uri screenshotUri = Uri.fromFile(file);
		share.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
		share.setType("image/*");
		if (!file.exists()) {
			new SaveImageAsy(1, imgsrc, bitmap).execute();
		} else
			startActivity(Intent.createChooser(share, "Share image using"));

	}

	/**
	 * If the file is missing, a save with code 3 runs and then returns here. Otherwise the file's
	 * media content URI is set as an OK result with read permission granted, or a CANCELED result
	 * when no URI is found, and the host activity finishes in both cases.
	 */
	public void sendPhoto(Bitmap bitmap, String imgsrc) {

		File imagepath = new File(Environment.getExternalStorageDirectory(),
				"tamil_comment");
		imagepath.mkdir();
		File file = new File(imagepath, getName(imgsrc));

		if (!file.exists()) {
			new SaveImageAsy(3, imgsrc, bitmap).execute();
		} else {
			Intent mResultIntent = new Intent("com.example.myapp.ACTION_RETURN_FILE");
			mResultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Uri uri = getImageContentUri(file);
			if (uri != null) {
				mResultIntent.setDataAndType(uri, activity.getContentResolver().getType(uri));
				activity.setResult(Activity.RESULT_OK, mResultIntent);
			} else {
				mResultIntent.setDataAndType(null, "");
				activity.setResult(Activity.RESULT_CANCELED, mResultIntent);
			}
			activity.finish();
		}
	}

	public Uri getImageContentUri(File imageFile) {

		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
				new String[]{filePath}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri baseUri = Uri.parse("content://media/external/images/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (cursor != null)
				cursor.close();
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	/**
	 * Takes the text after the last "/". For example, "a/b/pic.jpg" gives "pic.jpg", and "a/b/"
	 * gives "b" because split drops trailing empty strings. A query string stays in the name:
	 * "x/p.jpg?v=2" gives "p.jpg?v=2".
	 */
	private String getName(String src) {
		String[] ary = src.split("/");
		return ary[ary.length - 1];

	}

	/**
	 * connect is asynchronous, so the scan is requested only inside onMediaScannerConnected, and
	 * the connection is closed once that scan completes.
	 */
	public void scanPhoto(final String path) {
		msConn = new MediaScannerConnection(activity, new MediaScannerConnection.MediaScannerConnectionClient() {
			public void onMediaScannerConnected() {
				msConn.scanFile(path, null);
			}

			public void onScanCompleted(String path, Uri uri) {
				msConn.disconnect();
			}
		});
		msConn.connect();
	}

	// ========= Setwall paper ================//

	public void setWallPaper(Bitmap bitmap) {
		new SetWallPaper(bitmap).execute();
	}

	/**
	 * Shows a progress dialog, sets the wallpaper on a background thread, then dismisses the
	 * dialog and reports the outcome in a toast.
	 */
	public class SetWallPaper extends AsyncTask<Void, Void, Boolean> {
		private Bitmap bitmap;
		private ProgressDialog progressDialog;

		public SetWallPaper(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CommonMethods.getDisplayPrograss(activity, "SetWallpaper..", false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int height = metrics.heightPixels;
			int width = metrics.widthPixels;

			WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
			try {
				wallpaperManager.setBitmap(bitmap);
				// Suggests the current display size, for example 1080 by 1920, after the bitmap is
				// set; an IOException from either call yields false.
				wallpaperManager.suggestDesiredDimensions(width, height);
			} catch (IOException e) {
				e.printStackTrace();
				return false;

			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (!result)
				Toast.makeText(activity, "Wallpaper Set failed", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(activity, "Wallpaper Set", Toast.LENGTH_SHORT).show();

		}
	}

}
