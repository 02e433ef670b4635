/*
 * Entry screen that asks for storage read permission where runtime permissions apply, then either
 * shows an interstitial ad or goes straight to FileListActivity. Ads are skipped during the first
 * 24 minutes after the first recorded launch and within 10 minutes of the last shown ad. Once an
 * ad load starts, the file list opens when the ad is dismissed, when loading fails, or after 7
 * seconds if no ad has been shown; goToFileList makes sure it opens only once.
 */
package com.cyvalor.fileshare;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class SplashActivity extends Activity {

	private final static String TAG = SplashActivity.class.getSimpleName();
	private InterstitialAd interstitialAd;
	private Handler handler = new Handler();
	private boolean finished = false;
	private boolean adShown = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.flash);
		interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On API 23 and later, a missing permission defers the flow to
			// onRequestPermissionsResult.
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
			} else {
				loadAdOrStart();
			}
		} else {
			loadAdOrStart();
		}

	}

	private void loadAdOrStart() {
		if (shouldShowAd()) {
			interstitialAd.setAdListener(new InterstitialAdListener() {
				@Override
				public void onInterstitialDisplayed(Ad ad) {
					// Interstitial displayed callback
					Log.e(TAG, "Interstitial ad displayed.");
				}

				@Override
				public void onInterstitialDismissed(Ad ad) {
					// Interstitial dismissed callback
					Log.e(TAG, "Interstitial ad dismissed.");
					goToFileList();
				}

				@Override
				public void onError(Ad ad, AdError adError) {
					// Ad error callback
					Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
					goToFileList();
				}

				@Override
				public void onAdLoaded(Ad ad) {
					// Interstitial ad is loaded and ready to be displayed
					Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
					interstitialAd.show();
					adShown = true;
					// The time is stored when the ad is shown, so shouldShowAd's 10-minute gap
					// counts from here.
					FileUtils2.putLongPref(SplashActivity.this, "last_ad", System.currentTimeMillis());
				}

				@Override
				public void onAdClicked(Ad ad) {
					// Ad clicked callback
					Log.d(TAG, "Interstitial ad clicked!");
				}

				@Override
				public void onLoggingImpression(Ad ad) {
					// Ad impression logged callback
					Log.d(TAG, "Interstitial ad impression logged!");
				}
			});
			interstitialAd.loadAd();

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Once the ad has been shown, only its dismissal moves on to the file list.
					if (!adShown) {
						goToFileList();
					}
				}
			}, 7000);
		} else {
			startActivity(new Intent(this, FileListActivity.class));
			finish();
		}
	}

	private synchronized void goToFileList() {
		// The flag lets only the first of the timeout, error and dismissal paths start the file
		// list.
		if (isFinishing() || finished) {
			return;
		}
		finished = true;
		startActivity(new Intent(this, FileListActivity.class));
		finish();
	}

	private boolean shouldShowAd() {
		long firstInstall = FileUtils2.getLongPref(this, "first_install");
		// A stored 0 is taken as the first launch, and the current time is recorded.
		if (firstInstall == 0) {
			firstInstall = System.currentTimeMillis();
			FileUtils2.putLongPref(this, "first_install", firstInstall);
		}
		// Example: first launch 30 minutes ago and last ad 5 minutes ago; 30 is not below 24, so
		// the last-ad check runs, and 5 is below 10, so no ad is shown.
		if (System.currentTimeMillis() - firstInstall < 24 * DateUtils.MINUTE_IN_MILLIS) {
			return false;
		} else {
			long lastAd = FileUtils2.getLongPref(this, "last_ad");
			return System.currentTimeMillis() - lastAd >= 10 * DateUtils.MINUTE_IN_MILLIS;
		}
	}

	@Override
	protected void onDestroy() {
		if (interstitialAd != null) {
			interstitialAd.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denied or empty result still opens the file list, only without an ad attempt.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadAdOrStart();
		} else {
			startActivity(new Intent(this, FileListActivity.class));
			finish();
		}
	}
}
