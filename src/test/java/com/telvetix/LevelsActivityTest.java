/*
 * Builds LevelsActivity through a controller so it can be paused and resumed, and inspects rows by
 * asking the grid's adapter for fresh views. A row's lock overlay and indicator are read back as
 * visibility and drawable resource ids. Item clicks are judged by the latest toast or the next
 * started intent. Level 1 is completed before creation and level 2 while paused, to check that the
 * grid is rebuilt with current progress on resume.
 */
package com.telvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.telvetix.activity.LevelsActivity;
import com.telvetix.activity.PuzzleActivity;
import com.telvetix.application.PuzzleApplication;
import com.telvetix.model.LevelModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The grid of all 64 levels. */
@RunWith(RobolectricTestRunner.class)
public class LevelsActivityTest {
	private final PuzzleApplication app = (PuzzleApplication) RuntimeEnvironment.getApplication();

	/**
	 * Yields the close image's drawable resource when it is visible and 0 when hidden, so one int
	 * tells checked, crossed and unmarked rows apart.
	 */
	private static int indicator(View item) {
		ImageView close = item.findViewById(R.id.imageViewClose);
		return close.getVisibility() == View.VISIBLE ? shadowOf(close.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void gridMarksLockedLevelsPlaysEnabledOnesAndRedrawsOnResume() {
		// Level 1 completed gives position 0 a check and no lock. Position 3, level 4, is open but
		// unmarked, since level 1 is among its three predecessors. Position 4, level 5, keeps the
		// lock and the cross.
		app.setLevelCompleted(app.getAllLevels().get(0));
		ActivityController<LevelsActivity> controller = Robolectric.buildActivity(LevelsActivity.class).setup();
		LevelsActivity levels = controller.get();
		GridView grid = levels.findViewById(R.id.gridViewLevels);
		assertEquals(64, grid.getAdapter().getCount());

		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals(View.GONE, first.findViewById(R.id.imageViewDisabled).getVisibility());
		assertEquals(R.drawable.ic_checked, indicator(first));
		assertEquals(0, indicator(grid.getAdapter().getView(3, null, grid)));
		View fifth = grid.getAdapter().getView(4, null, grid);
		assertEquals(View.VISIBLE, fifth.findViewById(R.id.imageViewDisabled).getVisibility());
		assertEquals(R.drawable.ic_close, indicator(fifth));

		// Clicking the locked row only toasts. Clicking the first starts PuzzleActivity carrying
		// level 1 as its extra.
		grid.performItemClick(fifth, 4, 0);
		assertEquals(app.getString(R.string.toast_level_not_available), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(levels).getNextStartedActivity());
		grid.performItemClick(first, 0, 0);
		Intent play = shadowOf(levels).getNextStartedActivity();
		assertEquals(PuzzleActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(1, ((LevelModel) play.getSerializableExtra(PuzzleActivity.EXTRA_LEVEL)).getLevel());

		// Pausing drops the adapter. Level 2 is completed meanwhile, so after resume installs a
		// new adapter, level 5 must no longer show the lock.
		controller.pause();
		assertNull(grid.getAdapter());
		app.setLevelCompleted(app.getAllLevels().get(1));
		controller.resume();
		assertEquals(View.GONE, grid.getAdapter().getView(4, null, grid).findViewById(R.id.imageViewDisabled).getVisibility());
	}
}
