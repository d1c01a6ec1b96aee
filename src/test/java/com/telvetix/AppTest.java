/*
 * Runs under Robolectric against the application the runner supplies, and reads its default shared
 * preferences directly to check what PuzzleApplication stores. One test follows the launcher path
 * from the splash activity into InitActivity, then checks the font, the 64 levels and the nine
 * cards. Another starts InitActivity twice and expects a single shortcut broadcast. The last two
 * drive the unlock rule and the difficulty and game-mode setters through the application, then
 * read back the results and the stored keys.
 */
package com.telvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telvetix.activity.InitActivity;
import com.telvetix.activity.SplashActivity;
import com.telvetix.application.PuzzleApplication;
import com.telvetix.model.LevelModel;
import com.telvetix.widget.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Start, launcher shortcut and the progress and settings rules of PuzzleApplication. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final PuzzleApplication app = (PuzzleApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** The README's start command runs this test: it prints where the splash lands. */
	@Test
	public void splashLandsOnInitActivityWithNineCards() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// The splash finishes right after its startActivity call, so the intent it sent is read
		// from the shadow. That same intent then builds InitActivity, as a real launch would.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());
		InitActivity init = Robolectric.buildActivity(InitActivity.class, next).setup().get();
		System.out.println(app.getClass().getSimpleName() + " started; the splash landed on "
				+ init.getComponentName().getShortClassName());

		assertTrue(app.getFont() != null);
		assertEquals(64, app.getAllLevels().size());
		// Cards are found by resource name, circle0 to circle8, so renaming a layout id breaks
		// this lookup.
		for (int i = 0; i <= 8; i++) {
			int id = app.getResources().getIdentifier("circle" + i, "id", app.getPackageName());
			assertTrue(init.findViewById(id) instanceof Card);
		}
	}

	@Test
	public void shortcutIsRequestedOnTheFirstStartOnly() {
		// The first start requests the shortcut and the second must send nothing, so the broadcast
		// list holds exactly one intent with the app's name, the splash as target and the launcher
		// icon.
		Robolectric.setupActivity(InitActivity.class);
		Robolectric.setupActivity(InitActivity.class);

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		Intent request = sent.get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", request.getAction());
		assertEquals(app.getString(R.string.app_name), request.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(SplashActivity.class.getName(), target.getComponent().getClassName());
		Intent.ShortcutIconResource icon = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.ic_launcher), icon.resourceName);
	}

	@Test
	public void levelOpensOnceOneOfTheThreeBeforeIsCompleted() {
		// Levels 1 to 3 are open from the start and level 4 is locked. The list is 0-based while
		// isLevelEnabled takes level numbers, so get(4) is level 5.
		assertTrue(app.isLevelEnabled(1) && app.isLevelEnabled(3));
		assertFalse(app.isLevelEnabled(4));

		app.setLevelCompleted(app.getAllLevels().get(4));
		// The flag is read straight from preferences: its key is "keyLevelEnabled_" followed by
		// the String hashCode of "level_5", so changing either part of the key fails here.
		assertTrue(prefs.getBoolean("keyLevelEnabled_" + "level_5".hashCode(), false));
		// Traced: level 8's three predecessors are 5, 6 and 7, and 5 is completed, so 8 opens.
		// Level 9's predecessors 6 to 8 are not completed, so 9 stays locked.
		assertTrue(app.isLevelEnabled(5));
		assertTrue(app.isLevelEnabled(8));
		assertFalse(app.isLevelEnabled(9));
	}

	@Test
	public void difficultyOutsideZeroToThreeReadsAsEasy() {
		// Difficulty and game mode are static setters. Values 4 and -1 fall outside 0 to 3 and
		// read back as easy. The game mode is checked in the stored int with -1 as the default, so
		// a missing write fails.
		PuzzleApplication.setDifficultyLevel(LevelModel.GAME_DIFFICULTY_EXPERT);
		assertEquals(LevelModel.GAME_DIFFICULTY_EXPERT, PuzzleApplication.getDifficultyLevel());
		PuzzleApplication.setDifficultyLevel(4);
		assertEquals(LevelModel.GAME_DIFFICULTY_EASY, PuzzleApplication.getDifficultyLevel());
		PuzzleApplication.setDifficultyLevel(-1);
		assertEquals(LevelModel.GAME_DIFFICULTY_EASY, PuzzleApplication.getDifficultyLevel());

		PuzzleApplication.setGameMode(2);
		assertEquals(2, prefs.getInt("key.gameMode", -1));
	}
}
