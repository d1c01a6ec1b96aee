/*
 * Supplies an AdapterView with one row per level, each built from the view_level layout. A row
 * shows a half-resolution decode of the level's drawable. It asks the shared PuzzleApplication
 * whether that level and the next one are unlocked, which picks the overlay and the indicator
 * icon.
 */
package com.telvetix.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telvetix.R;
import com.telvetix.application.PuzzleApplication;
import com.telvetix.model.LevelModel;

import java.util.ArrayList;

public class LevelsAdapter extends BaseAdapter {
	
	private ArrayList<LevelModel> levels;
	private PuzzleApplication app;

	public LevelsAdapter(ArrayList<LevelModel> levels) {
		// Shallow copy, so later changes to the caller's list do not reach the adapter; a null
		// list becomes an empty one.
		this.levels = levels == null ? new ArrayList<LevelModel>() : new ArrayList<LevelModel>(levels);
		this.app = PuzzleApplication.getInstance();
	}

	@Override
	public int getCount() {
		int count = 0;
		try {
			count = levels.size();
		} catch (Exception e) {
		}
		return count;
	}

	@Override
	public LevelModel getItem(int position) {
		LevelModel level = null;
		try {
			// An out-of-range position is caught here and yields null instead of an exception.
			level = levels.get(position);
		} catch (Exception e) {
		}
		return level;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup g) {
		if (v == null) {
			v = View.inflate(app, R.layout.view_level, null);
		}
		
		LevelModel lm = levels.get(position);
		ImageView ivLevel = v.findViewById(R.id.imageViewLevel);
		ImageView ivDisabled = v.findViewById(R.id.imageViewDisabled);
		ImageView ivIndicator = v.findViewById(R.id.imageViewClose);
		
		// Calculo del sample size
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		// A sample size of 2 halves both dimensions, so a 400x400 drawable decodes to 200x200, a
		// quarter of the pixels.
		opts.inSampleSize = 2;
		
		Bitmap b = BitmapFactory.decodeResource(app.getResources(), lm.getResource(), opts);
		
		ivLevel.setImageBitmap(b);
		
		// An unlocked level shows the check only when the next level is also unlocked, and
		// otherwise hides the indicator; a locked level shows the disabled overlay and the close
		// icon.
		if (app.isLevelEnabled(lm.getLevel())) {
			ivDisabled.setVisibility(View.GONE);
			if (app.isLevelEnabled(lm.getLevel() + 1)) {
				ivIndicator.setVisibility(View.VISIBLE);
				ivIndicator.setImageResource(R.drawable.ic_checked);
			} else {
				ivIndicator.setVisibility(View.GONE);
			}
		} else {
			ivDisabled.setVisibility(View.VISIBLE);
			ivIndicator.setVisibility(View.VISIBLE);
			ivIndicator.setImageResource(R.drawable.ic_close);
		}
		
		return v;
	}
}
