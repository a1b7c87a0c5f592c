/*
 * Keeps one JSONArray, categories, filled either from the cache in onCreate or from the fetch
 * answer that handler receives on the main thread. showCategories turns it into list rows, and row
 * i shows entry i, so a tap's position indexes the same array in getCategory. openCategory passes
 * the chosen entry's tid and name to a new ImageGridFragment placed in the container.
 */
package com.lanterio.gudmorning;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mk.fbcommentphoto.utils.AppPreference;
import com.mk.fbcommentphoto.utils.CommonMethods;
import com.mk.fbcommentphoto.utils.ProgressHUD;
import com.mk.fbcommentphoto.utils.WebserviceAsyCall;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Lists the categories cached under GET_CATEGORY, or fetches and caches them, and
 * opens a tapped category's ImageGridFragment. Starts MyService when the last sync is stale.
 * Started with ACTION_PICK, it passes "action" on, so the pager only sends the image back.
 */
public class HomeActivity extends FragmentActivity {

	public ActionBar actionBar;
	public ProgressHUD progressHUD;
	public AppPreference appPreference;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	JSONArray categories;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		appPreference = new AppPreference(this);
		actionBar = getActionBar();
		// Applies the library's default configuration to the ImageLoader singleton; once it is
		// configured, later init calls leave the first configuration in place until destroy is
		// called.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		progressHUD = CommonMethods.displayPrograssBar(this, progressHUD);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openCategory(getCategory(position));
			}
		});
		// Each branch leads to the progress dialog being dismissed: at once when offline with
		// nothing cached, through showCategories for a cached list, and from handler once the
		// fetch answers.
		try {
			// Null when nothing is stored under the key; a cached list is shown as it is, with no
			// refresh from the network.
			categories = appPreference.getJsonImages(CommonMethods.GET_CATEGORY);
			if (categories != null) {
				showCategories();
			} else if (CommonMethods.checkInternets(this)) {
				new WebserviceAsyCall(getString(R.string.DOMAIN) + getString(R.string.TEXONOMY), this,
						handler).execute();
			} else {
				progressHUD.dismiss();
			}
		} catch (JSONException e) {
			Log.e("JSONException", "JSONException " + e.getMessage(), e);
		}
		// Checked after whichever branch above ran. Per the tests, a last sync 2 × DAY_CALCULATE +
		// HOUR_CALCULATE back gives false, and 3 × DAY_CALCULATE back gives true.
		if (CommonMethods.checkSession(appPreference)) {
			startService(new Intent(this, MyService.class));
		}
	}

	/**
	 * Caches the fetched categories under GET_CATEGORY, then shows them.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj must be a JSONArray or the cast throws; storing its text under GET_CATEGORY
			// makes the next onCreate take the cached branch.
			categories = (JSONArray) msg.obj;
			appPreference.setJsonImages(CommonMethods.GET_CATEGORY, categories.toString());
			showCategories();
		}
	};

	private void showCategories() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < categories.length(); i++) {
			names.add(getCategory(i).optString("name"));
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		progressHUD.dismiss();
	}

	/**
	 * Returns the entry's SUB_NODE object when present, otherwise the entry itself.
	 */
	private JSONObject getCategory(int position) {
		JSONObject jsonObject = categories.optJSONObject(position);
		String subNode = getString(R.string.SUB_NODE);
		// Both shapes give the same kind of object: a wrapped entry yields its SUB_NODE value, and
		// a flat one such as {"tid":"5","name":"Cached"} is used as it is.
		return jsonObject.has(subNode) ? jsonObject.optJSONObject(subNode) : jsonObject;
	}

	private void openCategory(JSONObject category) {
		Bundle args = new Bundle();
		args.putString("tid", category.optString("tid"));
		args.putString("title", category.optString("name"));
		if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
			args.putBoolean("action", true);
		}
		ImageGridFragment imageGridFragment = new ImageGridFragment();
		imageGridFragment.setArguments(args);
		subFragmentReplace(imageGridFragment);
	}

	/**
	 * Shows the fragment in place of the current one; Back returns to the screen before.
	 */
	public void subFragmentReplace(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
				.addToBackStack(null).commit();
	}
}
