/*
 * Shows a grid of images for the id passed as "tid" in the fragment arguments, and opens a pager
 * at the tapped image. onActivityCreated first tries the JSON array cached in AppPreference under
 * that id; on a miss and with a connection it starts WebserviceAsyCall, whose result reaches the
 * handler, which caches it and sets the adapter. The jsonArray field is the shared state:
 * ImageAdapter reads items from it and openImagePager serializes it. The handler and adapter use
 * activity, gridView and tid, so onActivityCreated must run before either of them.
 */
package com.lanterio.gudmorning;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mk.fbcommentphoto.utils.CommonMethods;
import com.mk.fbcommentphoto.utils.WebserviceAsyCall;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGridFragment extends Fragment {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	HomeActivity activity;
	JSONArray jsonArray;
	GridView gridView;
	String tid;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ac_image_grid, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity=(HomeActivity)getActivity();
		// Dismissed once an adapter has been set, either from the cache or in the handler, or at
		// once when offline with nothing cached.
		activity.progressHUD.show();
		Bundle bundle=getArguments();
		tid=bundle.getString("tid");
		activity.actionBar.setTitle(bundle.getString("title"));
		// Shows the stub while loading, ic_empty for a null or empty URI and ic_error on failure.
		// It caches in memory and on disc so scrolled-back cells reuse bitmaps, and RGB_565 uses 2
		// bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisc(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// Looked up through the activity, which works because the inflated fragment view is
		// attached by the time onActivityCreated runs.
		gridView = (GridView) activity.findViewById(R.id.gridview);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openImagePager(position);
			}
		});

		try {
			// A cached array is used as is and never refreshed here; the network is only used when
			// nothing is stored for this tid.
			jsonArray = activity.appPreference.getJsonImages(tid);
			if (jsonArray==null) {
				if (CommonMethods.checkInternets(activity)) {
					// URL is DOMAIN + GET_IMAGES + "/" + tid, so each tid has its own endpoint and
					// its own cache key.
					WebserviceAsyCall call = new WebserviceAsyCall(getString(R.string.DOMAIN)+getString(R.string.GET_IMAGES) + "/" + tid, activity, handler);

					call.execute();
				} else {
					activity.progressHUD.dismiss();
				}
			}else{
				Log.i("jsonObject", "jsonObject = " + jsonArray.toString());
				gridView.setAdapter(new ImageAdapter());
				activity.progressHUD.dismiss();
			}
		} catch (JSONException e) {
			// A JSONException from parsing the cached text is only logged, and no adapter is set.
			Log.e("JSONException", "JSONException " + e.getMessage(), e);
		}
		
	}
	
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The cast holds because WebserviceAsyCall only sends a message when its result is a
			// non-null JSONArray.
			jsonArray = (JSONArray) msg.obj;
			Log.i("jsonObject", "jsonObject = " + jsonArray.toString());
			// Stores the raw text under tid so the next opening of this tid skips the network
			// call.
			activity.appPreference.setJsonImages(tid, jsonArray.toString());
			gridView.setAdapter(new ImageAdapter());
			activity.progressHUD.dismiss();
		};
	};

	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 before any array is loaded, so the grid can be drawn empty.
			return jsonArray==null ? 0 : jsonArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			JSONObject jsonObject=null;
			try {
				JSONObject obj = jsonArray.getJSONObject(position);
				// Elements either wrap their fields in a SUB_NODE object or hold them directly;
				// both shapes yield the object carrying "field_images_frm". Returns null if the
				// element cannot be read.
				if (obj.has(getString(R.string.SUB_NODE))) {

					jsonObject = jsonArray.getJSONObject(position).getJSONObject(getString(R.string.SUB_NODE));
				} else {
					jsonObject = obj;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			View view = convertView;
			// A recycled cell reuses the ViewHolder kept in its tag, so findViewById runs once per
			// inflated cell.
			if (view == null) {
				view = activity.getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
				holder = new ViewHolder();
				assert view != null;
				holder.imageView = (ImageView) view.findViewById(R.id.image);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			try {

				// If "field_images_frm" is missing, getString throws, the catch below only logs
				// it, and the cell is returned without a new load.
				imageLoader.displayImage(getItem(position).getString("field_images_frm"), holder.imageView, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						holder.progressBar.setProgress(0);
						holder.progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						holder.progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.progressBar.setVisibility(View.GONE);
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {
						// Converts bytes read into a percentage, e.g. 300 of 1024 gives 29.296875,
						// rounded to 29.
						holder.progressBar.setProgress(Math.round(100.0f * current / total));
					}
				});
			} catch (JSONException e) {
				Log.e("JSONException", "JSONException " + e.getMessage(), e);
			}
			return view;
		}

		class ViewHolder {
			ImageView imageView;
			ProgressBar progressBar;
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	

	/**
	 * Hands the whole array as text plus the tapped position, so the pager can page across all
	 * images. "action" is passed as true whenever the key exists in this fragment's arguments,
	 * whatever its value.
	 */
	private void openImagePager(int position) {
		Bundle args = new Bundle();
		args.putInt("position",position);
		args.putString("array",  jsonArray.toString());
		args.putString("title",getArguments().getString("title"));
		if(getArguments().containsKey("action")){
			args.putBoolean("action", true);
		}
		ImagePagerFragment imagePagerFragment=new ImagePagerFragment();
		imagePagerFragment.setArguments(args);
		activity.subFragmentReplace(imagePagerFragment);
	}
	
	
	
}
