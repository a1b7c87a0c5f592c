/*
 * Drives the app under Robolectric against a local HTTP server on port 8080 that serves copies of
 * ic_stub.png from a temporary folder, started before and stopped after every test. The helpers
 * build on each other: start launches HomeActivity and waits for its list, openGrid taps a
 * category and waits for the grid's adapter, and openPager opens Flowers' grid, taps an image and
 * waits until it is in the disc cache. The app works on background threads, so waitFor polls while
 * draining the main looper.
 */
package com.lanterio.gudmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import com.mk.fbcommentphoto.utils.AppPreference;
import com.mk.fbcommentphoto.utils.CommonMethods;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendServer;

/**
 * Each job of the app through HomeActivity, against the backend stand-in of stubs/ serving two
 * categories: "Flowers" (tid 1: a.png, b.png) and "Sun" (tid 2: c.png).
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	BackendServer server;
	AppPreference appPreference;

	@Before
	public void startBackend() throws Exception {
		for (String image : new String[] { "Flowers/a.png", "Flowers/b.png", "Sun/c.png" }) {
			File file = new File(folder.getRoot(), image);
			file.getParentFile().mkdirs();
			// The source path is relative, so the tests must run with the module folder as the
			// working directory.
			Files.copy(Paths.get("src/main/res/drawable/ic_stub.png"), file.toPath());
		}
		// Binds loopback port 8080, which the app's URLs name (see the literal URL in
		// gridAndPagerUnwrapCachedEntries); if the port is taken, setup fails with a bind error.
		server = new BackendServer(folder.getRoot(), 8080);
		appPreference = new AppPreference(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopBackend() {
		server.stop();
		// Universal Image Loader ignores init on an already configured singleton, so destroying it
		// lets the next test's HomeActivity configure it afresh; tests that never built the
		// activity leave it unconfigured, hence the check.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 tries 50 ms apart, about 10 seconds; each idle runs tasks queued on the paused
		// main looper, such as handler messages from background work, which would otherwise never
		// run.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	static void tap(AdapterView<?> list, int position) {
		// A null view and the position as id are enough for HomeActivity's listener, which reads
		// only the position; idling then lets the committed fragment transaction run.
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	HomeActivity start(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume; the adapter appears either
		// at once from the cache or after the fetch answers.
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		waitFor(() -> activity.listView.getAdapter() != null);
		return activity;
	}

	ImageGridFragment openGrid(HomeActivity activity, int category) throws Exception {
		tap(activity.listView, category);
		ImageGridFragment grid = (ImageGridFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.container);
		waitFor(() -> grid.gridView.getAdapter() != null);
		return grid;
	}

	/** Opens the pager on an image of Flowers, and waits until the image is on disc. */
	ImagePagerFragment openPager(HomeActivity activity, int image) throws Exception {
		ImageGridFragment grid = openGrid(activity, 0);
		tap(grid.gridView, image);
		ImagePagerFragment pager = (ImagePagerFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.container);
		// Entries in the grid's array are wrapped in "node", and field_images_frm is the address
		// the pager loads and the disc cache is keyed by.
		String url = grid.jsonArray.getJSONObject(image).getJSONObject("node").getString("field_images_frm");
		waitFor(() -> activity.imageLoader.getDiscCache().get(url).exists());
		return pager;
	}

	static File saved(String name) {
		// The app's save folder on external storage; saved("") is the folder itself.
		return new File(new File(Environment.getExternalStorageDirectory(), "tamil_comment"), name);
	}

	@Test
	public void startListsCategoriesAndStartsSync() throws Exception {
		HomeActivity activity = start(new Intent());
		assertEquals(2, activity.listView.getAdapter().getCount());
		assertEquals("Sun", activity.listView.getAdapter().getItem(1));
		assertEquals(2, appPreference.getJsonImages(CommonMethods.GET_CATEGORY).length());
		// No sync time was stored, so checkSession reports the last sync as stale and HomeActivity
		// starts MyService.
		assertEquals(MyService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void startUsesCachedCategoriesAndSkipsAFreshSync() throws Exception {
		// With the server down, a list can only come from the cache; a sync time of now keeps the
		// service from starting.
		server.stop();
		appPreference.setJsonImages(CommonMethods.GET_CATEGORY, "[{\"tid\":\"5\",\"name\":\"Cached\"}]");
		appPreference.setLastSynTime(CommonMethods.getEpochMilliSeconds());
		HomeActivity activity = start(new Intent());
		assertEquals("Cached", activity.listView.getAdapter().getItem(0));
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void sessionIsStaleAfterTwoWholeDaysAndAMissingKeyIsNull() throws Exception {
		long now = CommonMethods.getEpochMilliSeconds();
		appPreference.setLastSynTime(now - 2 * CommonMethods.DAY_CALCULATE - CommonMethods.HOUR_CALCULATE);
		assertFalse(CommonMethods.checkSession(appPreference));
		appPreference.setLastSynTime(now - 3L * CommonMethods.DAY_CALCULATE);
		assertTrue(CommonMethods.checkSession(appPreference));
		assertNull(appPreference.getJsonImages("missing"));
	}

	@Test
	public void syncCachesEachCategoryAndStops() throws Exception {
		// startCommand(0, 1) passes no flags and start id 1; the sync runs in the background, so
		// the test waits for both the self-stop and a stored sync time.
		MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf() && appPreference.getLastSynTime() > 0);
		assertEquals(2, appPreference.getJsonImages("1").length());
		assertEquals(1, appPreference.getJsonImages("2").length());
		waitFor(() -> appPreference.getJsonImages(CommonMethods.GET_CATEGORY) != null);
	}

	@Test
	public void syncOfflineStopsWithoutFetching() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(null);
		MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(service.appPreference);
	}

	@Test
	public void syncGroupsRunsOfTidSkippingTidZero() throws Exception {
		// Only create() runs, so nothing is fetched; appPreference is set by hand for the handler
		// to write through.
		MyService service = Robolectric.buildService(MyService.class).create().get();
		service.appPreference = appPreference;
		Message msg = new Message();
		// Trace: the two tid 2 entries form one run cached under "2", each tid 0 entry is dropped,
		// tid 3 alone is cached under "3", and no "0" key appears. org.json accepts the unquoted
		// keys and single quotes.
		msg.obj = new JSONArray("[{node:{tid:'2',n:1}},{node:{tid:'2',n:2}},{node:{tid:'0'}},{node:{tid:'3',n:3}},{node:{tid:'0'}}]");
		service.imagesHandler.handleMessage(msg);
		assertEquals(2, appPreference.getJsonImages("2").length());
		assertEquals(3, appPreference.getJsonImages("3").getJSONObject(0).getInt("n"));
		assertNull(appPreference.getJsonImages("0"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void gridShowsTheTappedCategoryAndCachesIt() throws Exception {
		HomeActivity activity = start(new Intent());
		ImageGridFragment grid = openGrid(activity, 1);
		assertEquals(1, grid.gridView.getAdapter().getCount());
		assertEquals("2", appPreference.getJsonImages("2").getJSONObject(0).getJSONObject("node").getString("tid"));
		assertEquals("Sun", activity.actionBar.getTitle());
	}

	@Test
	public void offlineWithNothingCachedTheSpinnerStops() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(null);
		// Offline with nothing cached, no list is ever set, so start() would time out; the dialog
		// must already be dismissed.
		assertFalse(Robolectric.buildActivity(HomeActivity.class).setup().get().progressHUD.isShowing());
		appPreference.setJsonImages(CommonMethods.GET_CATEGORY, "[{\"tid\":\"5\",\"name\":\"Cached\"}]");
		HomeActivity activity = start(new Intent());
		// Still offline, the tap opens category 5, which has no cached images; the activity's
		// dialog must not be left showing.
		tap(activity.listView, 0);
		assertFalse(activity.progressHUD.isShowing());
	}

	@Test
	public void gridAndPagerUnwrapCachedEntries() throws Exception {
		String url = "http://localhost:8080/files/Sun/c.png";
		// Cached entries here are flat, without the "node" wrapper of fetched ones, yet point to a
		// real file so the pager's load succeeds.
		appPreference.setJsonImages("2", "[{\"tid\":\"2\",\"field_images_frm\":\"" + url + "\"}]");
		HomeActivity activity = start(new Intent());
		ImageGridFragment grid = openGrid(activity, 1);
		// ImageAdapter is an inner class, so it is built on this grid instance; getItem must hand
		// back an object holding field_images_frm even for a flat entry.
		assertEquals(url, grid.new ImageAdapter().getItem(0).getString("field_images_frm"));
		tap(grid.gridView, 0);
		waitFor(() -> activity.imageLoader.getDiscCache().get(url).exists());
	}

	@Test
	public void pagerOpensAtTheTappedImageWithZoomOut() throws Exception {
		HomeActivity activity = start(new Intent());
		ImagePagerFragment fragment = openPager(activity, 1);
		assertEquals(1, fragment.pager.getCurrentItem());
		fragment.pager.setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();
		View first = fragment.pager.getChildAt(0);
		View second = fragment.pager.getChildAt(1);
		// Child order does not follow page order, so the page whose left edge matches the scroll
		// offset is the current one.
		View current = first.getLeft() == fragment.pager.getScrollX() ? first : second;
		View next = current == first ? second : first;
		assertEquals(1f, current.getScaleX(), 0.001f);
		// Worked through ZoomOutPageTransformer: position 1 gives scale max(0.85, 0) = 0.85 and
		// alpha 0.5 + 0 × 0.5 = 0.5, while position 0 gives scale 1.
		assertEquals(0.85f, next.getScaleX(), 0.001f);
		assertEquals(0.5f, next.getAlpha(), 0.001f);
		// Back pops the pager's back-stack entry and leaves the grid in the container.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ImageGridFragment);
	}

	@Test
	public void pagerToastsAFailedLoad() throws Exception {
		HomeActivity activity = start(new Intent());
		Bundle args = new Bundle();
		// The file does not exist, so the server answers 404 and the pager's load fails, which it
		// reports in a toast.
		args.putString("array", "[{\"node\":{\"field_images_frm\":\"http://localhost:8080/files/none.png\"}}]");
		ImagePagerFragment fragment = new ImagePagerFragment();
		fragment.setArguments(args);
		activity.subFragmentReplace(fragment);
		waitFor(() -> "Input/Output error".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void saveWritesTheImageToTheGallery() throws Exception {
		HomeActivity activity = start(new Intent());
		openPager(activity, 0);
		activity.findViewById(R.id.savebtn).performClick();
		waitFor(() -> "Sucessfully Saved..".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(saved("a.png").length() > 0);
	}

	@Test
	public void shareSavesThenOffersTheFile() throws Exception {
		HomeActivity activity = start(new Intent());
		openPager(activity, 1);
		// A file in the folder's place leaves storage unwritable: the save fails, nothing is offered.
		assertTrue(saved("").createNewFile());
		activity.findViewById(R.id.share).performClick();
		waitFor(() -> "Saving failed".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertTrue(saved("").delete());
		activity.findViewById(R.id.share).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(saved("b.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(saved("b.png").exists());
	}

	@Test
	public void wallpaperIsSet() throws Exception {
		HomeActivity activity = start(new Intent());
		openPager(activity, 0);
		activity.findViewById(R.id.setwall_paper).performClick();
		waitFor(() -> "Wallpaper Set".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
	}

	@Test
	public void pickSendsTheImageBack() throws Exception {
		// Robolectric's fake media index refuses the file path (_data) that the app inserts; without
		// it the insert gives a plain content URI, as a phone's index of that age does.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		HomeActivity activity = start(new Intent(Intent.ACTION_PICK).setType("image/*"));
		openPager(activity, 0);
		// In pick mode the pager hides save and shows send instead.
		assertEquals(View.GONE, activity.findViewById(R.id.savebtn).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.send).getVisibility());
		activity.findViewById(R.id.send).performClick();
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("content", shadowOf(activity).getResultIntent().getData().getScheme());
		assertTrue(saved("a.png").exists());
	}
}
