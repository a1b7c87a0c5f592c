/*
 * Static helpers for time, connectivity and progress dialogs.
 */
package com.mk.fbcommentphoto.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class CommonMethods {
	public static class Config {
		public static final boolean DEVELOPER_MODE = false;

	}
	
	/**
	 * Millisecond lengths of a day, hour and minute; the day value, 86,400,000, still fits in an
	 * int.
	 */
	public static final int DAY_CALCULATE=(60*1000*60*24);
	public static final int HOUR_CALCULATE=(60*1000*60);
	public static final int MIN_CALCULATE=(60*1000);
	
	public final static String GET_CATEGORY="GET_CATEGORY";
	
	public final static String GET_IMAGES="GET_IMAGES";
	
	
	/**
	 * This method will return Current Epoc timestamp in milli seconds
	 * 
	 * @return Epoch milli seconds
	 */
	public static long getEpochMilliSeconds() {

		return Calendar.getInstance().getTimeInMillis();
	}
	
	
	/**
	 * this will display the progress bar in app
	 * 
	 * @return the shown progress HUD
	 */
	public static ProgressHUD displayPrograssBar(Activity activity,
			ProgressHUD progressHUD) {
		// Creates a new HUD when none is given or the given one is hidden. show() is called in
		// both cases, and the returned HUD must be kept by the caller.
		if (!(progressHUD != null && progressHUD.isShowing())) {

			progressHUD = ProgressHUD.show(activity, "Connecting", true, true);
		}
		progressHUD.show();
		return progressHUD;
	}

	public static Boolean checkSession(AppPreference appPreference) {
		Date startDate = new Date(appPreference.getLastSynTime());
		Date endDate = new Date(getEpochMilliSeconds());
		// Whole days since the last sync, truncated: 3 days 5 hours gives 3 and returns true,
		// while 2 days 23 hours gives 2 and returns false. A sync time that was never stored reads
		// as 0, so the gap is large and the result is true.
		int time =(int) ((endDate.getTime() - startDate.getTime()) /DAY_CALCULATE);
		Log.e("time", "time "+time);
		return (time>2)? true : false;
	}

	public static Boolean checkInternets(Context context) {
		Boolean isOnline=true;
		if (!NetworkUtil.chkConnectionStatus(context)) {
			isOnline=false;
		} 
		return isOnline;
	}
	
	public static ProgressDialog getDisplayPrograss(Context ctx,String title,Boolean setCancel ){
		
		ProgressDialog progressBar = new ProgressDialog(ctx);
        progressBar.setCancelable(true);
        progressBar.setMessage(title);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Overrides the setCancelable(true) above. Only a non-cancelable dialog is shown here; a
        // cancelable one must be shown by the caller.
        progressBar.setCancelable(setCancel);
        if(!setCancel)
        progressBar.show();
		return progressBar;
	}

}
