/*
 * Drives InitActivity under Robolectric with a fresh activity for each test. Cards are found by
 * their circleN resource names, and a card's state is read from the resource its background
 * drawable was created from. Progress is seeded through PuzzleApplication before a click, and the
 * next started intent or the latest toast shows what the click did. Photo tests write real PNG
 * files into a temporary folder, hand their URIs back as the result of the pick intent, and read
 * the scaled bitmap back from the application.
 */
package com.telvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvetix.activity.InitActivity;
import com.telvetix.activity.PuzzleActivity;
import com.telvetix.application.PuzzleApplication;
import com.telvetix.model.LevelModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/** The group and level cards of InitActivity, and the puzzle of your own photo. */
@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PuzzleApplication app = (PuzzleApplication) RuntimeEnvironment.getApplication();
	private final InitActivity init = Robolectric.setupActivity(InitActivity.class);

	private ViewGroup card(int i) {
		int id = app.getResources().getIdentifier("circle" + i, "id", app.getPackageName());
		return init.findViewById(id);
	}

	/** The resource a card's background (its first child) was set from. */
	private int background(int i) {
		// Children are taken by position: child 0 is the card's background and child 1 its level
		// image, as used below.
		return shadowOf(((ImageView) card(i).getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void groupShowsItsLevelsColouredByProgressAndBackReturnsToTheOverview() throws Exception {
		// The expected colours trace the unlock rule for group 1, whose first card is level 9.
		// Level 9 is completed, so card 0 is green. Level 12 has 9 among its three predecessors,
		// so card 3 is white. Level 13's predecessors 10 to 12 are open, so card 4 is red.
		app.setLevelCompleted(app.getAllLevels().get(8));
		card(1).performClick();

		ImageView header = init.findViewById(R.id.header);
		assertEquals(R.drawable.puzz_100, shadowOf(header.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.circle_green, background(0));
		assertEquals(R.drawable.circle_white, background(3));
		assertEquals(R.drawable.circle_red, background(4));

		// The level image is set once its card's spin ends, decoded on the card's own thread.
		int expected = BitmapFactory.decodeResource(app.getResources(), R.drawable.puzz_101).getPixel(1, 1);
		ImageView image = (ImageView) card(0).getChildAt(1);
		int shown = 0;
		// Up to 100 rounds each advance the main looper 100 ms and sleep 20 ms of real time, so
		// the card's thread can post its result. Matching one pixel against the decoded resource
		// tells the level's own image apart from whatever was shown before.
		for (int i = 0; i < 100 && shown != expected; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			if (image.getDrawable() instanceof RoundedBitmapDrawable) {
				shown = ((RoundedBitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1);
			}
		}
		assertEquals(expected, shown);

		// Back from a group returns to the overview without finishing, where card 4 is white
		// rather than group 1's red.
		init.onBackPressed();
		assertFalse(init.isFinishing());
		assertEquals(R.drawable.circle_white, background(4));
		card(1).performClick();
		// Card 8 inside a group also leads back to the overview, so card 4 is white again, and the
		// next back press finishes the activity.
		card(8).performClick();
		assertEquals(R.drawable.circle_white, background(4));
		init.onBackPressed();
		assertTrue(init.isFinishing());
	}

	@Test
	public void lockedLevelToastsAndAnEnabledOneIsPlayedThenTheGroupIsRedrawn() {
		// In the first group, card 3 is level 4, locked at the start, so it only toasts. Card 2 is
		// level 3, which starts PuzzleActivity with that LevelModel as a serializable extra.
		card(0).performClick();
		card(3).performClick();
		assertEquals(app.getString(R.string.toast_level_not_available), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(init).getNextStartedActivity());

		card(2).performClick();
		Intent play = shadowOf(init).getNextStartedActivity();
		assertEquals(PuzzleActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(3, ((LevelModel) play.getSerializableExtra(PuzzleActivity.EXTRA_LEVEL)).getLevel());

		// Level 3 is completed before RESULT_OK arrives, so the redraw on the result turns card 2
		// green and opens card 5, level 6, whose predecessors include level 3.
		app.setLevelCompleted(app.getAllLevels().get(2));
		shadowOf(init).receiveResult(play, Activity.RESULT_OK, null);
		assertEquals(R.drawable.circle_green, background(2));
		assertEquals(R.drawable.circle_white, background(5));
	}

	@Test
	public void plusCardWantsLevelNineEnabled() {
		// Level 8 enabled but not yet completed.
		app.setLevelCompleted(app.getAllLevels().get(4));
		// With only level 5 completed, level 9 stays locked because 6 to 8 are not completed. The
		// plus card therefore toasts with level 8 and starts nothing.
		card(8).performClick();
		assertEquals(app.getString(R.string.toast_complete_level_to_unlock, 8), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(init).getNextStartedActivity());
	}

	/**
	 * Completing level 8 enables level 9, which lets the plus card start an image pick. The photo
	 * URI is returned as that pick's result, and the helper yields whatever InitActivity started
	 * next, or null.
	 */
	private Intent pick(Uri photo) {
		app.setLevelCompleted(app.getAllLevels().get(7));
		card(8).performClick();
		Intent pick = shadowOf(init).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(init).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		return shadowOf(init).getNextStartedActivity();
	}

	/**
	 * Writes a blank RGB PNG of the given size to a new temporary file, so decoding runs on a real
	 * file with known dimensions.
	 */
	private Uri photo(int width, int height) throws Exception {
		File file = folder.newFile();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return Uri.fromFile(file);
	}

	@Test
	public void pickedPhotoIsHalvedWhileItsShorterSideStaysAt512AndPlayedAsFourByFour() throws Exception {
		// Traced: halving 1000x800 would give a shorter side of 400, under 512, so it stays at
		// 1000 wide. 3000x2000 halves once to 1500x1000; a second halving would give 500, so it
		// stops there.
		pick(photo(1000, 800));
		assertEquals(1000, app.getLevelBitmap().getWidth());

		Intent play = pick(photo(3000, 2000));
		assertEquals(1500, app.getLevelBitmap().getWidth());
		assertEquals(1000, app.getLevelBitmap().getHeight());

		// The returned play intent is launched as it stands; 16 board children means a 4 by 4
		// grid, gap included.
		PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class, play).setup().get();
		assertEquals(16, ((ViewGroup) puzzle.findViewById(R.id.AbsoluteLayout1)).getChildCount());
	}

	@Test
	public void unreadablePhotoToasts() {
		// The URI points at a file that was never written, so decoding fails, no activity starts
		// and the can't-open toast is shown.
		assertNull(pick(Uri.fromFile(new File(folder.getRoot(), "missing.png"))));
		assertEquals(app.getString(R.string.toast_cant_open_image), ShadowToast.getTextOfLatestToast());
	}
}
