/*
 * Shows a full-screen ad at most once an hour and closes itself right away in onCreate. The last
 * show time is kept in the package-named preferences under "destroyTime". When the ad loads, the
 * callback stamps the time and starts this activity again as single-top. onRestart then finishes
 * that new instance, and onDestroy releases AdmobUtil.
 */
package com.simple.apps.video.editor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.simple.apps.video.editor.util.AdmobUtil;

public class AdActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showFullAdver();

		finish();
	}

	@Override
	public void onRestart()
	{
		finish();

		super.onRestart();
	}

	@Override
	public void onDestroy() {
		AdmobUtil.onDestroy();

		super.onDestroy();
	}

	private void showFullAdver() {
		final long currentTime = System.currentTimeMillis();

		final SharedPreferences prefs =  getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		final long destroyTime = prefs.getLong("destroyTime", 0);
		// A stored value of zero means no time has been recorded yet, so the first launch only
		// stamps the current time and shows no ad.
		if (destroyTime == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("destroyTime", currentTime);
			editor.commit();
		} else {
			// show the ad at most once an hour
			if (destroyTime < currentTime - 3600000L)
			{
				AdmobUtil.showAdmob(this, new AdmobUtil.OnAdLoadedListener() {
					@Override
					public void OnAdLoaded() {
						// The time is stamped only after the ad has loaded. A failed load leaves
						// the old time in place, so the next launch tries again.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("destroyTime", currentTime);
						editor.commit();

						Intent intent = new Intent(getApplicationContext(), AdActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}

					@Override
					public void OnAdFailed() {

					}
				});
			}
		}
	}
}
