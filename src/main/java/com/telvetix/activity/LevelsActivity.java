/*
 * Shows every level in a grid and starts PuzzleActivity for a tapped level that is enabled. The
 * adapter is built once from the application's level list, detached in onPause, then reattached
 * with a fresh click listener in onResume. An exit interstitial is loaded once and shown on resume
 * when ready.
 */
package com.telvetix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.telvetix.R;
import com.telvetix.adapter.LevelsAdapter;
import com.telvetix.application.PuzzleApplication;
import com.telvetix.model.LevelModel;

import java.util.ArrayList;

/**
 * Shows list of all levels
 * 
 * 
 */
public class LevelsActivity extends BaseActionActivity {

	private GridView gvLevels;
	private LevelsAdapter adapter;
	private InterstitialAd interstitialAdExit;
	private Handler handler;

	protected void onPause() {
		// Detaching here and reattaching in recreateAdapter makes the grid ask the adapter for its
		// cells again on return.
		gvLevels.setAdapter(null);
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		
		// attach interstitials
		if (interstitialAdExit != null && interstitialAdExit.isLoaded()) {
			interstitialAdExit.show();
		}
		recreateAdapter();
	}

	@Override
	protected void onDestroy() {
		// Drops pending ad retries, and the listener that would post more, with the activity.
		handler.removeCallbacksAndMessages(null);
		interstitialAdExit.setAdListener(null);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// handler must exist before loadInterstitials, since the failure listener posts retries to
		// it; onDestroy also expects both to be set here.
		handler = new Handler();

		setContentView(R.layout.activity_levels);

		gvLevels = findViewById(R.id.gridViewLevels);

		// Runs after setContentView so the share and more views can be found.
		setActions();
		loadInterstitials();
	}

	/**
	 * Load interstitials for exit
	 */
	private void loadInterstitials() {
		if (interstitialAdExit == null) {
			final AdRequest adRequestExit = 
					new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			
			// Create the interstitial.
			interstitialAdExit = new InterstitialAd(this);
			interstitialAdExit.setAdUnitId(getString(R.string.admob_id_interstitial));

			interstitialAdExit.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					// Only failures other than no fill are retried, once per failure, five seconds
					// later.
					if (errorCode != AdRequest.ERROR_CODE_NO_FILL) {
						// Delay a little before next request
						handler.postDelayed(new Runnable() {
							public void run() {
								interstitialAdExit.loadAd(adRequestExit);
							}
						}, 5000);
					}
				}
			});

			// Begin loading your interstitial.
			interstitialAdExit.loadAd(adRequestExit);
		}
	}

	/**
	 * Creates the adapter if needed, attaches it to the grid and sets the click handler
	 */
	private void recreateAdapter() {
		// The level list is read once; later resumes reuse the same adapter.
		if (adapter == null) {
			ArrayList<LevelModel> levels = ((PuzzleApplication) getApplication()).getAllLevels();
			adapter = new LevelsAdapter(levels);
		}
		gvLevels.setAdapter(adapter);

		gvLevels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				LevelModel lm = adapter.getItem(position);
				PuzzleApplication app = (PuzzleApplication) LevelsActivity.this.getApplication();
				// A null item or a disabled level only shows a toast; otherwise the level model is
				// sent as an extra.
				if (lm == null || !app.isLevelEnabled(lm.getLevel())) {
					Toast.makeText(LevelsActivity.this, R.string.toast_level_not_available,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getApplicationContext(), PuzzleActivity.class);
					intent.putExtra(PuzzleActivity.EXTRA_LEVEL, lm);
					// Started without a request code, so no result comes back here; the grid is
					// rebuilt on the next onResume.
					startActivity(intent);
				}
			}
		});
	}

}
