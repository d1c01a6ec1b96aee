/*
 * An ImageView that shows one tile of a picture cut into a numH by numV grid. It remembers both
 * the cell the tile was cut from and the cell it now occupies, so a sliding puzzle can move it and
 * test whether it is next to the free cell.
 */
package com.telvetix.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

public class Cuadros extends ImageView {
	public final Bitmap image;
	private static final String tag = "Cuadros";

	private final int posI;
	private final int posJ;

	private int i;
	private int j;
	private int numH;
	private int numV;

	public Cuadros(Context context, Bitmap imagenOriginal, int i, int j, int numH, int numV) {
		super(context);
		this.i = i;
		this.posI = i;
		this.j = j;
		this.posJ = j;
		this.numH = numH;
		this.numV = numV;

		if (imagenOriginal != null) {
			// Integer division drops leftover pixels: a 301-pixel-wide image with numH 3 gives
			// 100-pixel tiles, tile i starts at x = i * 100, and the last pixel column is never
			// shown.
			int singleWidth = imagenOriginal.getWidth() / numH;
			int singleHeight = imagenOriginal.getHeight() / numV;
			
			this.image = Bitmap.createBitmap(imagenOriginal, i * singleWidth, j * singleHeight, singleWidth, singleHeight);
			Log.d(tag, String.format("Tama\u00f1o de cuadro[%d][%d]: %dx%d", i, j, image.getWidth(), image.getHeight()));
		}
		else {
			this.image = null;
		}

		// Setup ImageView
		this.setScaleType(ScaleType.FIT_XY);
		this.setImageBitmap(image);
	}
	
	public int getNumH() {
		return numH;
	}

	public int getNumV() {
		return numV;
	}	
	
	public TilePosition getPuzzlePos() {
		return new TilePosition(posI, posJ);
	}

	public TilePosition getCurrentPos() {
		return new TilePosition(i, j);
	}

	public void setCurrentPos(TilePosition newPos) {
		this.i = newPos.i;
		this.j = newPos.j;
	}

	/**
	 * True only when the free cell differs by exactly one in a single coordinate, so diagonal
	 * cells and the tile's own cell return false.
	 */
	public boolean canMove(TilePosition freeCell) {
		return ((freeCell.i == i && ((freeCell.j == j + 1) || (freeCell.j == j - 1))) || (freeCell.j == j && ((freeCell.i == i + 1) || (freeCell.i == i - 1))));
	}
	
}
