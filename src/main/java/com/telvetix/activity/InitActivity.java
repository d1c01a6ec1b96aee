/*
 * Runs the level picker: a header and nine cards, where cards 0 to 7 show either the eight level
 * groups or the eight levels of the chosen group, and card 8 is a plus or back button.
 * prepareLevel switches between the two views, rebuilding images, colours and click handlers, and
 * readyToExit records which view is up for onBackPressed. Picking a level starts PuzzleActivity
 * with a LevelModel; picking a gallery photo decodes it scaled down, hands it to PuzzleApplication
 * and starts the same activity. An exit interstitial is loaded once in onCreate and shown whenever
 * the activity resumes with an ad loaded.
 */
package com.telvetix.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.telvetix.R;
import com.telvetix.application.PuzzleApplication;
import com.telvetix.model.LevelModel;
import com.telvetix.widget.Card;

import java.io.IOException;
import java.io.InputStream;

/**
 * Init activity. Choose level
 * 
 */
public class InitActivity extends BaseActionActivity {

	private static final String TAG = InitActivity.class.getSimpleName();
	/**
	 * Each card rotates for 200 ms, and OFFSET_STEP staggers them so card i starts i × 100 ms
	 * after the call.
	 */
	private static final int ANIM_DURATION = 200;
	private static final int OFFSET_STEP = 100;
	private static final int REQUEST_CODE_START_LEVEL = 12313;
	private static final int REQUEST_CODE_START_CUSTOM = 15317;
	private static final int REQUEST_CODE_SELECT_PHOTO = 171789;

	/**
	 * Level number, 1-based as passed to isLevelEnabled elsewhere here, that must be enabled
	 * before the photo button opens the gallery.
	 */
	private static final int LEVEL_UNLOCK_GALLERY = 9;
	/**
	 * Lower bound for decodeUri: the image is halved only while both halved sides stay at least
	 * 512 px.
	 */
	private final static int REQUIRED_IMAGE_SIZE = 512;

	/**
	 * Cards 0 to 7 show groups or levels; the card at index MAX_LEVELS is the plus or back button.
	 */
	private Card[] iv;
	/**
	 * Group shown in the level view; it is kept after returning to the group view, so the header
	 * and later refreshes still use it.
	 */
	private int lastSelected = 0;
	private ImageView header;

	/**
	 * One image per group; a group's index times MAX_LEVELS is the list index of its first level.
	 */
	private static int[] levelDrawables = new int[] { R.drawable.puzz_000, R.drawable.puzz_100,
			R.drawable.puzz_200, R.drawable.puzz_300, R.drawable.puzz_400, R.drawable.puzz_500,
			R.drawable.puzz_600, R.drawable.puzz_700 };
	private static final int MAX_LEVELS = 8;
	/**
	 * True while the group view is shown, so back leaves the activity; false in a group's level
	 * view.
	 */
	private boolean readyToExit;
	private Handler handler;
	private InterstitialAd interstitialAdExit;

	/**
	 * Load interstitials for exit
	 */
	private void loadInterstitials() {
		// The null check makes loading start only once per activity instance, and retries reuse
		// the same request.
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
					// A no-fill response is not retried; any other failure schedules one reload
					// five seconds later on handler, which onDestroy clears.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Photo results launch the custom puzzle; any other request code, such as a finished level
		// or custom puzzle, redraws the last group so its completed and enabled colours are
		// refreshed.
		switch (requestCode) {
			case REQUEST_CODE_SELECT_PHOTO:
				if (resultCode == RESULT_OK) {
					Uri selectedImage = imageReturnedIntent.getData();
					Bitmap yourSelectedImage;
					try {
						// An IOException while opening or reading the image shows a toast instead
						// of starting the puzzle.
						yourSelectedImage = decodeUri(selectedImage);
						launchLevel(yourSelectedImage);
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, R.string.toast_cant_open_image, Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				prepareLevel(lastSelected);
				break;
		}

	}

	/**
	 * Decodes image and scales it to reduce memory consumption
	 * 
	 * @param selectedImage
	 * @return
	 * @throws IOException
	 */
	private Bitmap decodeUri(Uri selectedImage) throws IOException {

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass only reads the dimensions without allocating pixels, so the stream is
		// opened twice.
		o.inJustDecodeBounds = true;
		try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
			BitmapFactory.decodeStream(in, null, o);
		}

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		// Doubles scale while both halved sides stay at or above 512: a 3000×2000 photo becomes
		// 1500×1000 with scale 2, then stops since 500 < 512; a side under 1024 keeps scale 1.
		while (true) {
			if (width_tmp / 2 < REQUIRED_IMAGE_SIZE || height_tmp / 2 < REQUIRED_IMAGE_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// inSampleSize keeps every scale-th pixel in each dimension, so scale 2 decodes about a
		// quarter of the pixels.
		o2.inSampleSize = scale;
		try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
			return BitmapFactory.decodeStream(in, null, o2);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// load view
		setContentView(R.layout.activity_init);
		header = findViewById(R.id.header);

		// load widgets
		iv = new Card[levelDrawables.length+1];
		// The array has levelDrawables.length + 1 = 9 slots, one for each circle view, with index
		// 8 as the control card.
		iv[0] = findViewById(R.id.circle0);
		iv[1] = findViewById(R.id.circle1);
		iv[2] = findViewById(R.id.circle2);
		iv[3] = findViewById(R.id.circle3);
		iv[4] = findViewById(R.id.circle4);
		iv[5] = findViewById(R.id.circle5);
		iv[6] = findViewById(R.id.circle6);
		iv[7] = findViewById(R.id.circle7);
		iv[8] = findViewById(R.id.circle8);

		// install launcher shortcut on first start
		createShortcut();

		// load buttons
		prepareLevel(-1);

		// handler is created before loadInterstitials because the failure listener posts its
		// retries to it.
		handler = new Handler();
		loadInterstitials();

	}

	@Override
	protected void onDestroy() {
		// Drops pending ad retries, and the listener that would post more, with the activity.
		handler.removeCallbacksAndMessages(null);
		interstitialAdExit.setAdListener(null);
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();

		// attach interstitials (if present)
		if (interstitialAdExit != null && interstitialAdExit.isLoaded()) {
			// Showing on resume means an ad that loaded while a puzzle was open appears when the
			// player comes back here.
			interstitialAdExit.show();
		}
	}

	/**
	 * Creates shortcut when first time
	 */
	private void createShortcut() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is written before the broadcast, so the shortcut request is sent at most once
		// for these preferences.
		if (!sharedPref.getBoolean("prefInstallShortCut", false)) {
			sharedPref.edit().putBoolean("prefInstallShortCut", true).commit();

			Intent shortCutIntent = new Intent(getApplicationContext(), SplashActivity.class);
			shortCutIntent.setAction(Intent.ACTION_MAIN);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);
			broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			broadcastIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(getApplicationContext(),
							R.drawable.ic_launcher));

			getApplicationContext().sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Prepare level buttons
	 */
	private void prepareLevel(final int level) {
		// A negative level shows the group view; 0 to 7 shows that group's eight levels.
		if (level < 0) {
			readyToExit = true;

			for (int i = 0; i < levelDrawables.length; i++) {

				// Group cards rotate from 360 back to 0 degrees and end on their group image.
				enterAnimation(iv[i], levelDrawables[i], i * OFFSET_STEP, 360f, 0f);
				iv[i].setBackgroundRes(R.drawable.circle_white);
				final int j = i;
				iv[i].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						prepareLevel(j);
					}
				});
			}

			// back
			RotateAnimation rAnim = getRotateAnim(levelDrawables.length * OFFSET_STEP, 360f, 0f);

			rAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// The plus image appears when this rotation ends, which starts 800 ms after
					// the call, once all eight group cards have begun.
					iv[MAX_LEVELS].setImageResourceSync(R.drawable.button_plus);
				}
			});

			iv[MAX_LEVELS].clearAnimation();
			iv[MAX_LEVELS].startAnimation(rAnim);
			iv[MAX_LEVELS].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The custom-photo puzzle requires level 9 to be enabled, as completing level 8 does.
					if (!PuzzleApplication.getInstance().isLevelEnabled(LEVEL_UNLOCK_GALLERY)) {
						Toast.makeText(InitActivity.this, getString(R.string.toast_complete_level_to_unlock, MAX_LEVELS),
								Toast.LENGTH_LONG).show();
					} else {
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
						photoPickerIntent.setType("image/*");
						startActivityForResult(photoPickerIntent, REQUEST_CODE_SELECT_PHOTO);
					}
				}
			});

		} else {
			readyToExit = false;

			lastSelected = level;

			PuzzleApplication app = PuzzleApplication.getInstance();

			// draw animation
			for (int i = 0; i < MAX_LEVELS; i++) {
				// The card image id is the group drawable id plus i + 1, so this relies on each
				// group's eight level images having resource ids that follow its group image in
				// order.
				enterAnimation(iv[i], levelDrawables[lastSelected] + i + 1, i * OFFSET_STEP, 0f, 360f);
				// List index of the level: group 2, card 3 gives 2 × 8 + 3 = 19, and the status
				// checks below use level number 20.
				final int l = lastSelected * MAX_LEVELS + i;
				iv[i].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						launchLevel(l);
					}
				});
				// Completed wins over enabled: green, then white, otherwise red.
				if (app.isLevelCompleted(l + 1)) {
					iv[i].setBackgroundRes(R.drawable.circle_green);
				} else if (app.isLevelEnabled(l + 1)) {
					iv[i].setBackgroundRes(R.drawable.circle_white);
				} else {
					iv[i].setBackgroundRes(R.drawable.circle_red);
				}
			}
			// back

			RotateAnimation rAnim = getRotateAnim(MAX_LEVELS * OFFSET_STEP, 0f, 360f);

			rAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					iv[MAX_LEVELS].setImageResourceSync(R.drawable.button_back);
				}
			});

			iv[MAX_LEVELS].clearAnimation();
			iv[MAX_LEVELS].startAnimation(rAnim);
			iv[MAX_LEVELS].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					prepareLevel(-1);
				}
			});
		}

		// After going back, lastSelected still holds the previous group, so the header keeps that
		// group's image.
		header.setImageResource(levelDrawables[lastSelected]);
	}

	/**
	 * Launch level with custom image
	 * 
	 * @param bitmap
	 */
	private void launchLevel(Bitmap bitmap) {
		Log.d(TAG, "starting level with image");
		Intent intent = new Intent(getApplicationContext(), PuzzleActivity.class);

		PuzzleApplication app = PuzzleApplication.getInstance();
		// The bitmap reaches PuzzleActivity through the application object rather than the intent.
		app.setLevelBitmap(bitmap);

		startActivityForResult(intent, REQUEST_CODE_START_CUSTOM);
	}

	/**
	 * Launch selected level
	 * 
	 * @param pos
	 */
	private void launchLevel(int pos) {

		PuzzleApplication app = PuzzleApplication.getInstance();

		// pos indexes getAllLevels, while the enabled check uses the model's own level number.
		LevelModel lm = app.getAllLevels().get(pos);
		if (!app.isLevelEnabled(lm.getLevel())) {
			Toast.makeText(this, R.string.toast_level_not_available, Toast.LENGTH_SHORT).show();
		} else {
			// Clears any earlier custom bitmap before a numbered level starts.
			app.setLevelBitmap(null);

			Intent intent = new Intent(getApplicationContext(), PuzzleActivity.class);
			intent.putExtra(PuzzleActivity.EXTRA_LEVEL, lm);

			startActivityForResult(intent, REQUEST_CODE_START_LEVEL);
		}
	}

	/**
	 * Entering animation
	 * 
	 * @param image
	 * @param imgRes
	 * @param offset
	 */
	private void enterAnimation(final Card image, final int imgRes, int offset, float start,
			float end) {
		// rotate
		RotateAnimation rAnim = getRotateAnim(offset, start, end);

		rAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// The image is swapped only when the rotation finishes, so the old image turns and
				// the new one appears at rest.
				image.setImageResource(imgRes);
			}
		});
		image.clearAnimation();
		image.startAnimation(rAnim);
	}

	/**
	 * Returns animation
	 * 
	 * @param offset
	 * @param start
	 * @param end
	 * @return
	 */
	private RotateAnimation getRotateAnim(int offset, float start, float end) {
		// Rotates about the view's centre, half its own width and height.
		RotateAnimation rAnim = new RotateAnimation(start, end, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rAnim.setDuration(ANIM_DURATION);
		rAnim.setStartOffset(offset);

		return rAnim;
	}

	@Override
	public void onBackPressed() {
		// In a group's level view, back returns to the group view instead of closing.
		if (readyToExit) {
			super.onBackPressed();
		} else {
			prepareLevel(-1);
		}
	}

}
