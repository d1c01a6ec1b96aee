/*
 * Launches PuzzleActivity with a LevelModel extra and drives the board by moving its Cuadros tiles
 * directly: oneSlideFromSolved puts every tile but one at home, so a single click decides the
 * game. Outcomes are read from the status text, view visibility, the application's completion
 * record, started intents, dialogs and the popup window. The clock runs on separate timer threads,
 * so tests that depend on it sleep in real time and then idle the main looper. One test snapshots
 * live threads to check that those timers end after destroy.
 */
package com.telvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvetix.activity.PuzzleActivity;
import com.telvetix.application.PuzzleApplication;
import com.telvetix.model.Cuadros;
import com.telvetix.model.LevelModel;
import com.telvetix.model.TilePosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/** Playing a level in PuzzleActivity, its buttons and its popup. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest {
	private final PuzzleApplication app = (PuzzleApplication) RuntimeEnvironment.getApplication();

	private ActivityController<PuzzleActivity> launch(LevelModel level) {
		Intent intent = new Intent(app, PuzzleActivity.class).putExtra(PuzzleActivity.EXTRA_LEVEL, level);
		// setup runs the lifecycle through resume, so the board and any start dialogs exist when
		// the controller is returned.
		return Robolectric.buildActivity(PuzzleActivity.class, intent).setup();
	}

	private PuzzleActivity start(LevelModel level) {
		return launch(level).get();
	}

	/** The clock threads that started since the given snapshot of live threads. */
	private static Set<Thread> newTimers(Set<Thread> before) {
		Set<Thread> timers = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads that were absent from the snapshot and named with java.util.Timer's
			// default "Timer" prefix are counted.
			if (!before.contains(thread) && thread.getName().startsWith("Timer")) {
				timers.add(thread);
			}
		}
		return timers;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** The tile that stands at the cell (i, j), or null for the gap. */
	private static Cuadros tileAt(Activity activity, int i, int j) {
		ViewGroup board = activity.findViewById(R.id.AbsoluteLayout1);
		for (int k = 0; k < board.getChildCount(); k++) {
			Cuadros tile = (Cuadros) board.getChildAt(k);
			// Tiles without an image are passed over, so a cell holding only the gap yields null.
			// Cells are matched through TilePosition.equals.
			if (tile.image != null && tile.getCurrentPos().equals(new TilePosition(i, j))) {
				return tile;
			}
		}
		return null;
	}

	/**
	 * Lays every tile on its own cell but the one left of the corner, which takes the corner: the
	 * gap is then left of it, and that tile's slide solves the puzzle. Returns the grid's side.
	 */
	private static int oneSlideFromSolved(Activity activity) {
		ViewGroup board = activity.findViewById(R.id.AbsoluteLayout1);
		// The board holds side squared children, gap included, so the square root gives the side:
		// 25 children give 5.
		int side = (int) Math.round(Math.sqrt(board.getChildCount()));
		for (int k = 0; k < board.getChildCount(); k++) {
			Cuadros tile = (Cuadros) board.getChildAt(k);
			TilePosition home = tile.getPuzzlePos();
			// Traced with side 5: the tile whose home is (3,4) is set on (4,4), and tileAt(4,4) is
			// the tile a test then clicks.
			boolean last = home.equals(new TilePosition(side - 2, side - 1));
			tile.setCurrentPos(last ? new TilePosition(side - 1, side - 1) : home);
		}
		return side;
	}

	private static void waitFor(Activity activity, int id, String expected) throws InterruptedException {
		// Polls for roughly ten seconds, sleeping real time so the timer threads run, and idling
		// the looper so their posted updates reach the views.
		for (int i = 0; i < 100 && !expected.equals(text(activity, id)); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, text(activity, id));
	}

	/** Presses a dialog's button; the dialog hands the click on through the main looper. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertShareChooser(Intent started) {
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Only the package name is required in the shared text.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.telvetix"));
	}

	@Test
	public void lastTileSlidIntoPlaceWinsAndSavesTheLevel() {
		// Level 16 (index 15) has a 5 by 5 board. Clicking the corner tile slides it into the gap,
		// solving the puzzle, showing the win text and recording level 16 as completed.
		PuzzleActivity puzzle = start(app.getAllLevels().get(15));
		int side = oneSlideFromSolved(puzzle);
		assertEquals(5, side);

		tileAt(puzzle, side - 1, side - 1).performClick();
		assertEquals(app.getString(R.string.you_win_label), text(puzzle, R.id.tvPuzzle));
		assertTrue(app.isLevelCompleted(16));

		// Next ends the activity with RESULT_OK, the result InitActivity redraws its group on.
		puzzle.findViewById(R.id.tvNext).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(puzzle).getResultCode());
		assertTrue(puzzle.isFinishing());
	}

	@Test
	public void lastAllowedMoveLosesTheGame() {
		// With this level a single tile click ends the game as lost, showing restart and leaving
		// level 99 not completed.
		PuzzleActivity puzzle = start(new LevelModel(99, LevelModel.GAME_DIFFICULTY_EASY, -1, 1, R.drawable.puzz_001));
		oneSlideFromSolved(puzzle);
		tileAt(puzzle, 1, 1).performClick();

		assertEquals(app.getString(R.string.you_lose_label), text(puzzle, R.id.tvPuzzle));
		assertEquals(View.VISIBLE, visibility(puzzle, R.id.tvRestart));
		assertFalse(app.isLevelCompleted(99));
	}

	@Test
	public void previewShowsTheImageThenTheTilesUntilTheClockRunsOut() throws Exception {
		// The image shows first while the board is invisible. Polling the status text then waits
		// for the board to appear and for the clock to end the game as lost.
		PuzzleActivity puzzle = start(new LevelModel(99, LevelModel.GAME_DIFFICULTY_EASY, 1, -1, R.drawable.puzz_001));
		assertEquals(View.VISIBLE, visibility(puzzle, R.id.imageViewPuzzle));
		assertEquals(View.INVISIBLE, visibility(puzzle, R.id.AbsoluteLayout1));

		waitFor(puzzle, R.id.tvPuzzle, app.getString(R.string.you_lose_label));
		assertEquals(View.GONE, visibility(puzzle, R.id.imageViewPuzzle));
		assertEquals(View.VISIBLE, visibility(puzzle, R.id.AbsoluteLayout1));
		assertEquals(View.VISIBLE, visibility(puzzle, R.id.tvRestart));

		// A main thread that falls behind the clock still ends the preview and the game.
		puzzle.findViewById(R.id.tvRestart).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, visibility(puzzle, R.id.imageViewPuzzle));
		Thread.sleep(6500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.you_lose_label), text(puzzle, R.id.tvPuzzle));
		assertEquals(View.GONE, visibility(puzzle, R.id.imageViewPuzzle));
	}

	@Test
	public void restartAndCloseAskFirstAndTheHintShowsUntilItsOk() throws Exception {
		LevelModel level = new LevelModel(99, LevelModel.GAME_DIFFICULTY_EASY, -1, 1, R.drawable.puzz_001);
		start(level);
		// The second launch sits between thread snapshots, so only its timers are checked at the
		// end. Both starts show the hint, giving two dialogs. After OK, a third start shows none,
		// and the count stays at 2.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		ActivityController<PuzzleActivity> controller = launch(level);
		Set<Thread> timers = newTimers(before);
		PuzzleActivity puzzle = controller.get();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.tap_tile_to_move), shadowOf(hint).getMessage());
		press(hint, AlertDialog.BUTTON_POSITIVE);
		start(level);
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		oneSlideFromSolved(puzzle);
		tileAt(puzzle, 1, 1).performClick();
		// Restart asks first: the button stays visible while the confirmation is open, and OK
		// hides it and shows the preview image again.
		puzzle.findViewById(R.id.tvRestart).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.refresh_puzzle_confirmation), shadowOf(confirm).getMessage());
		assertEquals(View.VISIBLE, visibility(puzzle, R.id.tvRestart));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.GONE, visibility(puzzle, R.id.tvRestart));
		assertEquals(View.VISIBLE, visibility(puzzle, R.id.imageViewPuzzle));

		// Close and back both ask before closing: cancel keeps the activity running, and OK
		// finishes it.
		puzzle.findViewById(R.id.ivActionClose).performClick();
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.close_game_confirmation), shadowOf(confirm).getMessage());
		press(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(puzzle.isFinishing());
		puzzle.onBackPressed();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(puzzle.isFinishing());
		// Destroying must stop the clock: each timer thread started by the second launch is joined
		// for up to 2 seconds and must have ended.
		controller.pause().stop().destroy();
		assertFalse(timers.isEmpty());
		for (Thread timer : timers) {
			timer.join(2000);
			assertFalse(timer.isAlive());
		}
	}

	@Test
	public void shareButtonsOpenTheChooserAlsoAfterAGame() {
		// The action-bar share works at any time. After a win, here the corner tile on level 1's 3
		// by 3 board, a second share button appears and opens the same chooser.
		PuzzleActivity puzzle = start(app.getAllLevels().get(0));
		puzzle.findViewById(R.id.ivActionShare).performClick();
		assertShareChooser(shadowOf(puzzle).getNextStartedActivity());

		oneSlideFromSolved(puzzle);
		tileAt(puzzle, 2, 2).performClick();
		assertEquals(View.VISIBLE, visibility(puzzle, R.id.ivShare));
		puzzle.findViewById(R.id.ivShare).performClick();
		assertShareChooser(shadowOf(puzzle).getNextStartedActivity());
	}

	@Test
	public void morePopupRatesTheAppAndClosesOnASecondTapOrTheBackKey() {
		// The more button toggles its popup. The back key closes it and reports the key as
		// handled, and rating closes it after starting a store intent.
		PuzzleActivity puzzle = start(app.getAllLevels().get(0));
		View more = puzzle.findViewById(R.id.ivActionMore);
		more.performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		more.performClick();
		assertFalse(popup.isShowing());

		more.performClick();
		popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(puzzle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(popup.isShowing());

		more.performClick();
		popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.tvRateApp).performClick();
		Intent market = shadowOf(puzzle).getNextStartedActivity();
		assertEquals("market://details?id=com.telvetix", market.getDataString());
		assertFalse(popup.isShowing());

		more.performClick();
		popup = shadowOf(app).getLatestPopupWindow();
		// Remove ads must be enabled and, once tapped, close the popup.
		assertTrue(popup.getContentView().findViewById(R.id.tvRemoveAds).isEnabled());
		popup.getContentView().findViewById(R.id.tvRemoveAds).performClick();
		assertFalse(popup.isShowing());
	}
}
