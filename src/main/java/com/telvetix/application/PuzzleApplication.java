/*
 * Process-wide application object that holds the level catalogue, the shared font, the current
 * level bitmap, and the player's progress and settings in the default SharedPreferences. The
 * constructor publishes the object as a static instance, so other classes can reach it without a
 * Context. onCreate then opens the preferences, loads the font and builds the level list, so the
 * static preference methods work only after onCreate has run. Progress is stored as one boolean
 * flag per completed level, and whether a level is unlocked is worked out from those flags on
 * every query rather than stored.
 */
package com.telvetix.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telvetix.R;
import com.telvetix.model.LevelModel;

import java.util.ArrayList;

public class PuzzleApplication extends Application {

	/** Offset to calculate the number of the level that must be completed before */
	private static final int LEVEL_OFFSET = 3;
	
	/** Namespace of the level */
	private static final String LEVEL = "level_";
	
	/** SharedPreferences key to identify if the level has been completed */
	private static final String KEY_LEVEL_COMPLETED_PREFIX = "keyLevelEnabled_";
	
	/**
	 * Keys are private, so within this class the difficulty is read back through
	 * getDifficultyLevel, while the mode key is only ever written, by setGameMode.
	 */
	private static final String KEY_GAME_DIFFICULTY = "key.gameDifficulty";
	private static final String KEY_GAME_MODE = "key.gameMode";
	
	/** Singleton */
	private static PuzzleApplication instance;
	/** PuzzleApplication SharedPreferences */
	private static SharedPreferences prefs;
	/** PuzzleApplication font */
	private Typeface font;
	/** List of level */
	private ArrayList<LevelModel> levels;
	/** Full image of the current level */
	private Bitmap levelBitmap;

	public PuzzleApplication() {
		// Android creates the Application object before any activity, so from then on getInstance
		// returns this object; before that the static field still holds null.
		instance = this;
	}

	public static PuzzleApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// prefs is static and is first assigned here, so every static getter and setter below
		// needs onCreate to have run.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setFont(Typeface.createFromAsset(getAssets(), "fonts/dsdigi.ttf"));
		// The catalogue is built once per process and kept in memory; getAllLevels hands out this
		// same list.
		loadLevels();
	}

	/**
	 * Returns the game difficulty level, in case it is out of range it will return 
	 * 0 by default
	 */
	public static synchronized int getDifficultyLevel() {
		// With nothing stored, the default is easy. setDifficultyLevel stores any int it is given,
		// so the range check below also turns a stored 7 or -1 into easy.
		int difficulty = prefs.getInt(KEY_GAME_DIFFICULTY, LevelModel.GAME_DIFFICULTY_EASY);
		// The accepted range 0..3 covers the four LevelModel difficulty constants, EASY through
		// EXPERT.
		if (difficulty < 0 || difficulty >= 4) {
			difficulty = LevelModel.GAME_DIFFICULTY_EASY;
		}
		return difficulty;
	}

	/**
	 * Sets the difficulty level of the game
	 * @param difficultyLevel Difficulty level of the game
	 */
	public static synchronized void setDifficultyLevel(int difficultyLevel) {
		// commit saves synchronously on the calling thread, unlike apply, which would write in the
		// background.
		prefs.edit().putInt(KEY_GAME_DIFFICULTY, difficultyLevel).commit();
	}	
	
	public static void setGameMode(int gameMode) {
		// Unlike the difficulty methods, this one is not synchronized.
		prefs.edit().putInt(KEY_GAME_MODE, gameMode).commit();
	}	
	
	/**
	 * @return the font
	 */
	public Typeface getFont() {
		return font;
	}
	/**
	 * @param font the font to set
	 */
	public void setFont(Typeface font) {
		this.font = font;
	}
	
	/**
	 * Loads all the predefined levels for this application
	 */
	private void loadLevels() {
		// Builds 64 levels in eight blocks of eight, numbered 1 to 64 in list order, so level n
		// sits at list index n - 1. The arguments are level, difficulty, time, allowed movements
		// and drawable; time comes before movements here, the reverse of LevelModel's field order.
		// Some entries pass -1 in either the time or the movements column.
		levels = new ArrayList<LevelModel>();
		
		// NIVEL 1
		levels.add(new LevelModel(1, LevelModel.GAME_DIFFICULTY_EASY	, 720, -1, R.drawable.puzz_001));
		levels.add(new LevelModel(2, LevelModel.GAME_DIFFICULTY_EASY	, 320, 120, R.drawable.puzz_002));
		levels.add(new LevelModel(3, LevelModel.GAME_DIFFICULTY_EASY	, 195, 120, R.drawable.puzz_003));
		levels.add(new LevelModel(4, LevelModel.GAME_DIFFICULTY_EASY	, 190, 120, R.drawable.puzz_004));
		levels.add(new LevelModel(5, LevelModel.GAME_DIFFICULTY_EASY	, 180, 120, R.drawable.puzz_005));
		levels.add(new LevelModel(6, LevelModel.GAME_DIFFICULTY_EASY	, 175, 110, R.drawable.puzz_006));
		levels.add(new LevelModel(7, LevelModel.GAME_DIFFICULTY_EASY	, 175, 110, R.drawable.puzz_007));
		levels.add(new LevelModel(8, LevelModel.GAME_DIFFICULTY_EASY	, 170, 110, R.drawable.puzz_008));
		
		// NIVEL 2
		levels.add(new LevelModel(9, LevelModel.GAME_DIFFICULTY_EASY, 160, 110, R.drawable.puzz_101));
		levels.add(new LevelModel(10, LevelModel.GAME_DIFFICULTY_EASY	, 155, 110, R.drawable.puzz_102));
		levels.add(new LevelModel(11, LevelModel.GAME_DIFFICULTY_EASY	, 150, 100, R.drawable.puzz_103));
		levels.add(new LevelModel(12, LevelModel.GAME_DIFFICULTY_EASY	, 160, 100, R.drawable.puzz_104));
		levels.add(new LevelModel(13, LevelModel.GAME_DIFFICULTY_EASY	, 155, 100, R.drawable.puzz_105));
		levels.add(new LevelModel(14, LevelModel.GAME_DIFFICULTY_EASY	, 130, 100, R.drawable.puzz_106));
		levels.add(new LevelModel(15, LevelModel.GAME_DIFFICULTY_MEDIUM	, 300, -1, R.drawable.puzz_107));
		// Every block after the first ends on a hard level, as 16 does here; no level in the
		// catalogue uses GAME_DIFFICULTY_EXPERT.
		levels.add(new LevelModel(16, LevelModel.GAME_DIFFICULTY_HARD	, 600, -1, R.drawable.puzz_108));		
		
		// NIVEL 3
		levels.add(new LevelModel(17, LevelModel.GAME_DIFFICULTY_EASY	, 110, 100, R.drawable.puzz_201));
		levels.add(new LevelModel(18, LevelModel.GAME_DIFFICULTY_EASY	, 110, 100, R.drawable.puzz_202));
		levels.add(new LevelModel(19, LevelModel.GAME_DIFFICULTY_EASY	, 120, 95, R.drawable.puzz_203));
		levels.add(new LevelModel(20, LevelModel.GAME_DIFFICULTY_EASY	, 120, 95, R.drawable.puzz_204));
		levels.add(new LevelModel(21, LevelModel.GAME_DIFFICULTY_EASY	, 120, 95, R.drawable.puzz_205));
		levels.add(new LevelModel(22, LevelModel.GAME_DIFFICULTY_MEDIUM	, 300, 150, R.drawable.puzz_206));
		levels.add(new LevelModel(23, LevelModel.GAME_DIFFICULTY_MEDIUM	, 300, 150, R.drawable.puzz_207));
		levels.add(new LevelModel(24, LevelModel.GAME_DIFFICULTY_HARD	, 600, -1, R.drawable.puzz_208));		
		
		// NIVEL 4
		levels.add(new LevelModel(25, LevelModel.GAME_DIFFICULTY_EASY	, 110, 95, R.drawable.puzz_301));
		levels.add(new LevelModel(26, LevelModel.GAME_DIFFICULTY_MEDIUM	, 300, 150, R.drawable.puzz_302));
		levels.add(new LevelModel(27, LevelModel.GAME_DIFFICULTY_MEDIUM	, 300, 150, R.drawable.puzz_303));
		levels.add(new LevelModel(28, LevelModel.GAME_DIFFICULTY_MEDIUM	, 300, 150, R.drawable.puzz_304));
		levels.add(new LevelModel(29, LevelModel.GAME_DIFFICULTY_MEDIUM	, 240, 150, R.drawable.puzz_305));
		levels.add(new LevelModel(30, LevelModel.GAME_DIFFICULTY_MEDIUM	, 240, 150, R.drawable.puzz_306));
		levels.add(new LevelModel(31, LevelModel.GAME_DIFFICULTY_MEDIUM	, 240, 150, R.drawable.puzz_307));
		levels.add(new LevelModel(32, LevelModel.GAME_DIFFICULTY_HARD	, 600, 300, R.drawable.puzz_308));
		
		// NIVEL 5		
		levels.add(new LevelModel(33, LevelModel.GAME_DIFFICULTY_EASY	, -1, 90, R.drawable.puzz_401));
		levels.add(new LevelModel(34, LevelModel.GAME_DIFFICULTY_MEDIUM	, 300, 150, R.drawable.puzz_402));
		levels.add(new LevelModel(35, LevelModel.GAME_DIFFICULTY_MEDIUM	, -1, 130, R.drawable.puzz_403));
		levels.add(new LevelModel(36, LevelModel.GAME_DIFFICULTY_MEDIUM	, -1, 130, R.drawable.puzz_404));
		levels.add(new LevelModel(37, LevelModel.GAME_DIFFICULTY_MEDIUM	, -1, 130, R.drawable.puzz_405));
		levels.add(new LevelModel(38, LevelModel.GAME_DIFFICULTY_MEDIUM	, 300, 130, R.drawable.puzz_406));
		levels.add(new LevelModel(39, LevelModel.GAME_DIFFICULTY_MEDIUM	, 300, 130, R.drawable.puzz_407));
		levels.add(new LevelModel(40, LevelModel.GAME_DIFFICULTY_HARD	, 600, 320, R.drawable.puzz_408));		
		
		// NIVEL 6
		levels.add(new LevelModel(41, LevelModel.GAME_DIFFICULTY_EASY	, -1, 90, R.drawable.puzz_501));
		levels.add(new LevelModel(42, LevelModel.GAME_DIFFICULTY_MEDIUM	, 240, 130, R.drawable.puzz_502));
		levels.add(new LevelModel(43, LevelModel.GAME_DIFFICULTY_MEDIUM	, 240, 130, R.drawable.puzz_503));
		levels.add(new LevelModel(44, LevelModel.GAME_DIFFICULTY_MEDIUM	, -1, 125, R.drawable.puzz_504));
		levels.add(new LevelModel(45, LevelModel.GAME_DIFFICULTY_MEDIUM	, -1, 125, R.drawable.puzz_505));
		levels.add(new LevelModel(46, LevelModel.GAME_DIFFICULTY_MEDIUM	, -1, 125, R.drawable.puzz_506));
		levels.add(new LevelModel(47, LevelModel.GAME_DIFFICULTY_MEDIUM	, -1, 125, R.drawable.puzz_507));
		levels.add(new LevelModel(48, LevelModel.GAME_DIFFICULTY_HARD	, 480, 300, R.drawable.puzz_508));
		
		// NIVEL 7
		levels.add(new LevelModel(49, LevelModel.GAME_DIFFICULTY_EASY	, -1,  90, R.drawable.puzz_601));
		levels.add(new LevelModel(50, LevelModel.GAME_DIFFICULTY_MEDIUM	, 300, 125, R.drawable.puzz_602));
		levels.add(new LevelModel(51, LevelModel.GAME_DIFFICULTY_MEDIUM	, 300, 125, R.drawable.puzz_603));
		levels.add(new LevelModel(52, LevelModel.GAME_DIFFICULTY_MEDIUM	, 300, 125, R.drawable.puzz_604));
		levels.add(new LevelModel(53, LevelModel.GAME_DIFFICULTY_MEDIUM	, 240, 125, R.drawable.puzz_605));
		levels.add(new LevelModel(54, LevelModel.GAME_DIFFICULTY_MEDIUM	, 240, 125, R.drawable.puzz_606));
		levels.add(new LevelModel(55, LevelModel.GAME_DIFFICULTY_MEDIUM	, 240, 125, R.drawable.puzz_607));
		levels.add(new LevelModel(56, LevelModel.GAME_DIFFICULTY_HARD	, -1, 270, R.drawable.puzz_608));
		
		// NIVEL 8
		levels.add(new LevelModel(57, LevelModel.GAME_DIFFICULTY_EASY, -1, 90, R.drawable.puzz_701));
		levels.add(new LevelModel(58, LevelModel.GAME_DIFFICULTY_MEDIUM, -1, 130, R.drawable.puzz_702));
		// Levels 59 to 64 are all hard, the longest run of hard levels in the catalogue.
		levels.add(new LevelModel(59, LevelModel.GAME_DIFFICULTY_HARD, 480, 290, R.drawable.puzz_703));
		levels.add(new LevelModel(60, LevelModel.GAME_DIFFICULTY_HARD, 480, 290, R.drawable.puzz_704));
		levels.add(new LevelModel(61, LevelModel.GAME_DIFFICULTY_HARD, 360, 260, R.drawable.puzz_705));
		levels.add(new LevelModel(62, LevelModel.GAME_DIFFICULTY_HARD, 360, 260, R.drawable.puzz_706));
		levels.add(new LevelModel(63, LevelModel.GAME_DIFFICULTY_HARD, 300, -1, R.drawable.puzz_707));
		levels.add(new LevelModel(64, LevelModel.GAME_DIFFICULTY_HARD, 300, -1, R.drawable.puzz_708));

	}

	/**
	 * Returns the list of predefined levels
	 */
	public ArrayList<LevelModel> getAllLevels() {
		// Returns the stored list itself, so a caller that modifies it changes the catalogue for
		// everyone; LevelsAdapter copies whatever list it receives.
		return levels;
	}

	/**
	 * Establece el nivel que especificamos como completado
	 */
	public void setLevelCompleted(LevelModel levelModel) {
		// The key is the prefix plus the hash code of "level_" followed by the number, so level 5
		// uses the hash of "level_5". isLevelCompleted builds the key the same way, and if either
		// side changed, the stored progress would no longer be found.
		String key = LEVEL + levelModel.getLevel();
		// Flags are only ever set to true, so completion cannot be cleared through this class.
		prefs.edit().putBoolean(KEY_LEVEL_COMPLETED_PREFIX + key.hashCode(), true).commit();
	}

	/** 
	 * Returns true if this level has been completed previously
	 */
	public boolean isLevelCompleted(int level) {
		String key = LEVEL + level;
		// A level that was never marked defaults to false, so fresh preferences have nothing
		// completed.
		return prefs.getBoolean(KEY_LEVEL_COMPLETED_PREFIX + key.hashCode(), false);
	}

	/** 
	 * Returns true if this level is enabled
	 */
	public boolean isLevelEnabled(int level) {
		boolean result = true;
		// Levels 1 to 3 are always enabled. From level 4 on, a level is enabled when it or any of
		// the three levels before it is completed, so level 10 checks 7, 8, 9 and 10. With nothing
		// completed only levels 1 to 3 are open, and completing level 2 also opens 4 and 5.
		if (level > LEVEL_OFFSET) {
			result = 
					(isLevelCompleted(level - LEVEL_OFFSET + 0) ||
					 isLevelCompleted(level - LEVEL_OFFSET + 1) ||
					 isLevelCompleted(level - LEVEL_OFFSET + 2) ||
					 isLevelCompleted(level - LEVEL_OFFSET + 3) );
			// Logs each check above level 3 with an empty tag; LevelsAdapter calls this up to
			// twice per row, so scrolling produces many lines.
			Log.d("", "Level " + level + " enabled? - " + result);
		}
		return result;
	}

	/** 
	 * Establece la imagen del nivel
	 */
	public void setLevelBitmap(Bitmap levelBitmap) {
		// Holds a single full image for the current level; a new call replaces the reference, and
		// getLevelBitmap returns whatever was set last, or null before any set.
		this.levelBitmap = levelBitmap;
	}

	/** 
	 * Returns the image of the level
	 */	
	public Bitmap getLevelBitmap() {
		return this.levelBitmap;
	}
}
