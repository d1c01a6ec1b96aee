/*
 * Serializable record for one puzzle level: its number, difficulty, time, allowed movements and
 * the drawable resource of its picture, with plain getters and setters.
 */
package com.telvetix.model;

import java.io.Serializable;

public class LevelModel implements Serializable {
	/**
	 * Difficulty codes run from 0 to 3; PuzzleApplication.getDifficultyLevel treats any stored
	 * value outside this range as EASY.
	 */
	public static final int GAME_DIFFICULTY_EASY 	= 0;
	public static final int GAME_DIFFICULTY_MEDIUM 	= 1;
	public static final int GAME_DIFFICULTY_HARD	= 2;
	public static final int GAME_DIFFICULTY_EXPERT	= 3;	
	
	private int level;
	private int gameDifficulty;
	private int allowedMovements;
	private int time;
	private int resource;
	
	/**
	 * The parameters put time before allowedMovements, unlike the field order, so swapped int
	 * arguments still compile.
	 */
	public LevelModel(int level, int gameDifficulty, int time, int allowedMovements, int resource) {
		this.level = level;
		this.gameDifficulty = gameDifficulty;
		this.allowedMovements = allowedMovements;
		this.time = time;
		this.resource = resource;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getGameDifficulty() {
		return gameDifficulty;
	}

	public void setGameDifficulty(int gameDifficulty) {
		this.gameDifficulty = gameDifficulty;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getAllowedMovements() {
		return allowedMovements;
	}

	public void setAllowedMovements(int allowedMovements) {
		this.allowedMovements = allowedMovements;
	}

	public int getResource() {
		return resource;
	}

	public void setResource(int resource) {
		this.resource = resource;
	}
}
