package com.telvetix.model;

/**
 * A cell of the puzzle grid: i is the column and j the row.
 */
public class TilePosition {
	public int i;
	public int j;

	public TilePosition(int i, int j) {
		this.i = i;
		this.j = j;
	}

	/**
	 * Two positions are equal when they name the same cell, so checkPuzzle can compare the
	 * current and the solved cell of each tile.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TilePosition)) {
			return false;
		}
		TilePosition other = (TilePosition) o;
		return i == other.i && j == other.j;
	}
}
