package com.telvetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvetix.R;
import com.telvetix.application.PuzzleApplication;
import com.telvetix.model.Cuadros;
import com.telvetix.model.LevelModel;
import com.telvetix.model.TilePosition;

import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PuzzleActivity extends BaseActionActivity implements
		OnClickListener, OnTouchListener {
	private static final String tag = "PuzzleSampleActivity";
	private static final String TAG = PuzzleActivity.class.getSimpleName();

	private static final int MAX_SECONDS_PREVIEW = 5;
	private static final int THRESHOLD = 200;
	private static final String KEY_DIALOG = "keyDialogTap";

	/** The puzzle width. */
	private int puzzleWidth;

	/** The puzzle height. */
	private int puzzleHeight;

	/** The number of cells in row. */
	private int numRows;

	/** The number of cells in column. */
	private int numCols;

	/** The cuadros array. */
	private Cuadros[][] cuadro;

	/** The layout for puzzle. */
	private AbsoluteLayout rLayoutPuzzle;

	/** The image view displaying complete puzzle. */
	private ImageView ivPuzzle;

	private TextView tvPuzzle;

	/** The bitmap to be solved. */
	private Bitmap theBitmap;

	// Timer objects
	private TimerTask task;
	private Handler handler;

	protected int time;
	private Timer timer = new Timer();
	private int movements = 0;
	private boolean isPaused = true;// initially the game is not resumed

	// difficulty
	private int difficulty;

	private LevelModel levelModel = null;
	public static final String EXTRA_LEVEL = "extraPuzzle";

	private boolean gameFinished;
	private int allowedTime;
	private int allowedMovements;
	private long lastTimestamp;

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
	}

	@Override
	protected void onPause() {
		isPaused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Ends the clock's thread, which would go on posting to this activity once it is gone.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.handler = new Handler();
		levelModel = (LevelModel) getIntent().getSerializableExtra(EXTRA_LEVEL);
		this.theBitmap = PuzzleApplication.getInstance().getLevelBitmap();
		if (this.theBitmap != null) {
			Log.d(TAG, "starting game with bitmap...");
			// A bitmap set on the application replaces whatever level came in the intent with this
			// fixed one.
			levelModel = new LevelModel(-1, LevelModel.GAME_DIFFICULTY_MEDIUM, 1200, -1, 0);
		}
		// With a level but no bitmap, setPuzzle later decodes the level's resource.
		if (levelModel == null && theBitmap == null) {
			Log.d(TAG, "No Level nor Bitmap. Finishing game activity...");
			finish();
			return;
		}

		this.difficulty = levelModel.getGameDifficulty();
		this.allowedTime = levelModel.getTime();
		this.allowedMovements = levelModel.getAllowedMovements();

		// Medium, hard and expert give 4x4, 5x5 and 6x6 grids. Any other value gives 3x3.
		switch (difficulty) {
		case LevelModel.GAME_DIFFICULTY_MEDIUM:
			numRows = 4;
			numCols = 4;
			break;
		case LevelModel.GAME_DIFFICULTY_HARD:
			numRows = 5;
			numCols = 5;
			break;
		case LevelModel.GAME_DIFFICULTY_EXPERT:
			numRows = 6;
			numCols = 6;
			break;
		default:
			numRows = 3;
			numCols = 3;
			break;
		}

		setContentView(R.layout.activity_puzzle_new);

		this.rLayoutPuzzle = findViewById(R.id.AbsoluteLayout1);
		this.ivPuzzle = findViewById(R.id.imageViewPuzzle);
		this.tvPuzzle = findViewById(R.id.tvPuzzle);
		this.tvPuzzle.setTypeface(((PuzzleApplication) getApplication())
				.getFont());

		findViewById(R.id.ivActionClose).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						close();
					}
				});

		findViewById(R.id.ivActionReload).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						refresh();
					}
				});

		findViewById(R.id.tvRestart).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		findViewById(R.id.tvSkip).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				skipLevel();
			}
		});

		findViewById(R.id.tvNext).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				nextLevel();
			}
		});
		findViewById(R.id.ivShare).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareGlobal();
			}
		});
		findViewById(R.id.ivActionShare).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						shareGlobal();
					}
				});
		setActions();
		initBottomLayoutUI();
		preparePuzzle(true);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The tap hint shows on each start until OK is pressed once, which stores the flag.
		if (!prefs.getBoolean(KEY_DIALOG, false)) {
			// Tap a tile to move it sample
			new AlertDialog.Builder(this).setTitle(null)
					.setMessage(R.string.tap_tile_to_move)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									prefs.edit().putBoolean(KEY_DIALOG, true)
											.commit();
									dialog.dismiss();
								}
							}).create().show();
		}
	}

	private void shareGlobal() {
		share();
	}

	private void nextLevel() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void skipLevel() {
		Toast.makeText(this, "Should start checkout process",
				Toast.LENGTH_LONG).show();
	}

	private void initBottomLayoutUI() {
		findViewById(R.id.tvNext).setVisibility(View.GONE);
		findViewById(R.id.tvRestart).setVisibility(View.GONE);
		findViewById(R.id.tvSkip).setVisibility(View.INVISIBLE);
		findViewById(R.id.ivActionReload).setVisibility(View.VISIBLE);
		findViewById(R.id.ivActionPlayPause).setVisibility(View.GONE);
		findViewById(R.id.ivShare).setVisibility(View.GONE);
	}

	protected void close() {

		new AlertDialog.Builder(this)
				.setTitle(null)
				.setMessage(R.string.close_game_confirmation)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int arg1) {
								dialog.dismiss();
								PuzzleActivity.this.finish();
							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false).create().show();
	}

	protected void refresh() {
		new AlertDialog.Builder(this)
				.setTitle(null)
				.setMessage(R.string.refresh_puzzle_confirmation)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int arg1) {
								dialog.dismiss();
								initBottomLayoutUI();
								// Restart reuses the bitmap already loaded and shows the preview
								// again.
								preparePuzzle(false);
							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false).create().show();
	}

	private void preparePuzzle(boolean loadBitmap) {
		try {
			// The first call has no task yet. The finally resets moves and time on both the first
			// call and a restart.
			this.task.cancel();
		} catch (Exception e) {
		} finally {
			this.task = null;
			this.movements = allowedMovements;
			// Time starts five seconds above the limit, and those first ticks show the whole image
			// as a preview. With allowedTime 60, time starts at 65 and the tiles appear when it
			// reaches 60. With allowedTime -1, it runs 4, 3, 2, 1, 0 and the tiles appear at -1.
			this.time = allowedTime + MAX_SECONDS_PREVIEW; // Add last seconds of preview
		}
		// Each game gets a new task, because a cancelled TimerTask cannot be scheduled again.
		this.task = new TimerTask() {
			@Override
			public void run() {

				// Red while a timed level is in preview or under 10 seconds, and during the
				// preview of a level without a time limit.
				final int color;

				// If this game is with time restriction, with time less than 10
				// secs, we should alert the time to the player
				if ((time > allowedTime && allowedTime > 0)
						|| (allowedTime > 0 && time < 10)
						|| (allowedTime == -1 && time < MAX_SECONDS_PREVIEW && time >= 0)) {
					color = Color.RED;
				} else {
					color = Color.WHITE;
				}

				// The timer thread cannot touch views, so UI work is posted through the handler
				// made in onCreate. The runnable checks this tick's value, as time may change before
				// it runs.
				final int tick = time;
				handler.post(new Runnable() {

					@Override
					public void run() {
						tvPuzzle.setTextColor(color);
						// Update the UI for game status (i.e. # of movs, time)
						updateMovementsAndUpdateUI(false);

						// End of the preview: hide the full image and show the tile grid that
						// setPuzzle hid.
						if (tick == allowedTime) {
							ivPuzzle.setVisibility(View.GONE);
							rLayoutPuzzle.setVisibility(View.VISIBLE);

						}
						if (allowedTime > 0 && tick == 0) {
							// Time is over!
							youLose();
						} else if ((allowedTime > 0 && tick >= 0)
								|| tick <= allowedTime) {
							// Nothing to do when we are solving a puzzle with
							// time as restrictive factor
						}
					}
				});

				// Just the time we need to re-test on this thread. For any
				// other restriction we will need to handle on ui thread.
				if (!isPaused && !gameFinished) {
					// The countdown only runs while the activity is resumed and the game is not
					// over, so pausing freezes the clock.
					time--;
				}
			}
		};

		// Create an array with numRows x numCols
		configurePuzzle(loadBitmap);

		// Size minus padding on both sides. The board is square.
		puzzleWidth = (int) (getResources().getDimension(R.dimen.size_puzzle) - (2 * (getResources()
				.getDimension(R.dimen.padding_puzzle))));
		puzzleHeight = puzzleWidth;
		updateTiles();
	}

	private void configurePuzzle(boolean loadBitmap) {
		gameFinished = false;
		setPuzzle(loadBitmap);

		cuadro = new Cuadros[numRows][numCols];

		for (int i = 0; i < numRows; ++i) {
			for (int j = 0; j < numCols; ++j) {
				// The bottom-right cell is the blank. It has no image and no listeners, and
				// getFreeTile skips it because its image is null.
				if (i == numRows - 1 && j == numCols - 1) {
					cuadro[i][j] = new Cuadros(this, null, i, j, numCols,
							numRows);
				} else {
					cuadro[i][j] = new Cuadros(this, theBitmap, i, j, numCols,
							numRows);
					cuadro[i][j].setOnClickListener(this);
					cuadro[i][j].setOnTouchListener(this);
				}
			}
		}
		try {
			// One tick per second, starting at once.
			timer.schedule(task, 0, 1000);
		} catch (Exception ignored) {
		}

		Random generator = new Random(System.currentTimeMillis());
		// Between numRows + 7 and numRows + 23 sweeps. A 4x4 grid gets 11 to 27.
		int times = numRows + 7 + generator.nextInt(17);

		shuffleTilesHorizontal(times);
		shuffleTilesVertical(times);
	}

	private void setPuzzle(boolean loadBitmap) {
		if (loadBitmap) {
			if (this.theBitmap == null) {
				this.theBitmap = BitmapFactory.decodeResource(getResources(),
						levelModel.getResource());
			}
			// Shows the whole picture and hides the grid until the preview ends.
			ivPuzzle.setImageBitmap(this.theBitmap);
		}
		ivPuzzle.setVisibility(View.VISIBLE);
		rLayoutPuzzle.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View view) {
		long timeInMillis = System.currentTimeMillis();
		// Taps less than 200 ms after the last accepted one are dropped. onTouch and onClick can
		// both fire for one tap, so this keeps it to one move.
		if ((timeInMillis - lastTimestamp) >= THRESHOLD) {
			lastTimestamp = timeInMillis;
			if (view != null) {
				moveTile(view);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// If we detect the action as down, lets simulate the click
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.onClick(v);
			// Consuming ACTION_DOWN makes a tile move on press, not on release.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shuffle tiles vertical.
	 * 
	 * @param times
	 *            the times
	 */
	private void shuffleTilesVertical(int times) {
		int addI = -1;
		int i = numCols - 1;
		int addJ = -1;
		int j = numRows - 1;

		for (int cnt = 0; cnt < times; ++cnt) {
			int j0 = 0;
			// Grids are always square, so mixing numRows and numCols bounds keeps the indexes in
			// range.
			if (j >= numCols - 1) {
				j0 = numCols - 1;
				addJ = -1;
			} else if (j <= 0) {
				j0 = 0;
				addJ = 1;
			}

			// j ends just outside the grid, so the next pass runs the other way
			for (j = j0; j >= 0 && j < numRows; j += addJ) {
				TilePosition tile = getFreeTile();
				if (tile.i != i || tile.j != j) {
					// The shuffle uses the same canMove check as a player tap, so every mixed
					// board is reached by legal moves only.
					if (cuadro[i][j].canMove(tile)) {
						cuadro[i][j].setCurrentPos(tile);
					}
				}
			}

			// The column bounces between the two edges, one step per sweep.
			if (i == numCols - 1) {
				addI = -1;
			} else if (i == 0) {
				addI = 1;
			}
			i += addI;
		}
	}

	/**
	 * Shuffle tiles horizontal.
	 * 
	 * @param times
	 *            the times
	 */
	private void shuffleTilesHorizontal(int times) {
		int addI = -1;
		int i = numCols - 1;
		int addJ = -1;
		int j = numRows - 1;

		for (int cnt = 0; cnt < times; ++cnt) {
			int i0 = 0;
			if (i >= numCols - 1) {
				i0 = numCols - 1;
				addI = -1;
			} else if (i <= 0) {
				i0 = 0;
				addI = 1;
			}

			// i ends just outside the grid, so the next pass runs the other way
			for (i = i0; i >= 0 && i < numCols; i += addI) {
				TilePosition tile = getFreeTile();
				if ((tile.i != i) || (tile.j != j)) {
					if (cuadro[i][j].canMove(tile)) {
						cuadro[i][j].setCurrentPos(tile);
					}
				}
			}

			if (j == numRows - 1) {
				addJ = -1;
			} else if (j == 0) {
				addJ = 1;
			}
			j += addJ;
		}
	}

	/**
	 * Move the tile.
	 * 
	 * @param view
	 *            the view
	 */
	private void moveTile(View view) {
		if (!this.gameFinished) {
			Cuadros v = (Cuadros) view;
			TilePosition tile = getFreeTile();
			if (v.canMove(tile)) {
				v.setCurrentPos(tile);
				updateTiles();
				// Count movements and see
				updateMovementsAndUpdateUI(true);

				if (checkPuzzle()) {
					youWin();
				}
			}
		}
	}

	private synchronized void updateMovementsAndUpdateUI(
			boolean usingInputMethod) {

		// Update the movements
		if (usingInputMethod) {
			movements--;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Whole minutes and the remaining seconds, printed in that order. For time 125 this
				// gives 2 and 5, shown as "02 : 05".
				int minutes = Math.abs(time) / 60;
				int seconds = Math.abs(time) - (minutes * 60);
				// During the preview the clock shows the preview seconds left, not the level time.
				if (time > allowedTime) {
					minutes = Math.abs(time - allowedTime) / 60;
					seconds = Math.abs(time - allowedTime) - (minutes * 60);
				}

				// Untimed levels with a move limit show only moves, and timed levels without one
				// show only the clock. Otherwise both are shown.
				if (allowedTime == -1 && time < MAX_SECONDS_PREVIEW && time >= 0) {
					tvPuzzle.setText(String.format(Locale.getDefault(),
							"%02d : %02d\n%d movs.", minutes, seconds,
							movements));
				} else {
					if (allowedTime < 0 && allowedMovements > 0) {
						tvPuzzle.setText(String.format(Locale.getDefault(),
								"%d movs.", movements));
					} else if (allowedTime > 0 && allowedMovements < 0) {
						tvPuzzle.setText(String.format(Locale.getDefault(),
								"%02d : %02d", minutes, seconds));
					} else {
						tvPuzzle.setText(String.format(Locale.getDefault(),
								"%02d : %02d\n%d movs.", minutes, seconds,
								movements));
					}
				}

				// Now we should see if the movements or time affect game
				// results
				if (checkPuzzle()) {
					// Second, time is no more important to us.
					// First, since we complete the puzzle, we no longer
					// count the movements
					time = -1;
					movements = -1;

					// Then, we show the win dialog.
					youWin();
				} else if (allowedMovements > 0 && movements < 1) {
					// If we have a puzzle with allowed movements, once we
					// finish them all, then we lose the game.
					// If the game had also a timeout, stop it

					time = -1;
					youLose(); // The player has lost.
				}
			}
		});
	}

	private void youLose() {
		// Skips UI changes once the activity is already closing.
		if (!isFinishing()) {
			gameFinished = true;
			try {
				task.cancel();
			} catch (Exception e) {
			}

			findViewById(R.id.tvNext).setVisibility(View.GONE);
			findViewById(R.id.tvRestart).setVisibility(View.VISIBLE);
			findViewById(R.id.tvSkip).setVisibility(View.GONE);
			findViewById(R.id.ivActionReload).setVisibility(View.GONE);
			findViewById(R.id.ivActionPlayPause).setVisibility(View.GONE);
			findViewById(R.id.ivShare).setVisibility(View.VISIBLE);

			// Show YOU LOSE label
			tvPuzzle.setText(R.string.you_lose_label);
		}
	}

	private void youWin() {
		if (!isFinishing()) {
			gameFinished = true;
			try {
				task.cancel();
			} catch (Exception e) {
			}

			ivPuzzle.setVisibility(View.VISIBLE);
			findViewById(R.id.tvNext).setVisibility(View.VISIBLE);
			findViewById(R.id.tvRestart).setVisibility(View.GONE);
			findViewById(R.id.tvSkip).setVisibility(View.GONE);
			findViewById(R.id.ivActionReload).setVisibility(View.GONE);
			findViewById(R.id.ivActionPlayPause).setVisibility(View.GONE);
			findViewById(R.id.ivShare).setVisibility(View.VISIBLE);

			// Show YOU WIN label
			tvPuzzle.setText(R.string.you_win_label);
			// Records the win before the player leaves with the Next button.
			PuzzleApplication.getInstance().setLevelCompleted(levelModel);
		}
	}

	/**
	 * Check puzzle.
	 * 
	 * @return true, if is reconstructed
	 */
	private boolean checkPuzzle() {
		// True only when every image tile sits on its puzzle position. The blank cell is visited
		// last and sets the flag; any earlier mismatch returns false.
		boolean isReconstructed = false;
		boolean res = true;
		for (int i = 0; i < numRows; ++i) {
			for (int j = 0; j < numCols; ++j) {
				if (i == numRows - 1 && j == numCols - 1) {
					if (res) {
						isReconstructed = true;
					}
				} else {
					if (!cuadro[i][j].getCurrentPos().equals(
							cuadro[i][j].getPuzzlePos())) {
						return isReconstructed;
					}
				}
			}
		}

		return isReconstructed;
	}

	/**
	 * Gets the free tile.
	 * 
	 * @return the free tile
	 */
	private TilePosition getFreeTile() {
		boolean[][] taken = new boolean[numRows][numCols];
		for (int i = 0; i < numRows; ++i) {
			for (int j = 0; j < numCols; ++j) {
				taken[i][j] = false;
			}
		}

		for (int i = 0; i < numRows; ++i) {
			for (int j = 0; j < numCols; ++j) {
				try {
					// Marks every cell covered by an image tile. The first unmarked cell is the
					// blank.
					if (cuadro[i][j].image != null) {
						TilePosition tp = cuadro[i][j].getCurrentPos();
						taken[tp.i][tp.j] = true;
					}
				} catch (Exception e) {
				}
			}
		}

		for (int i = 0; i < numRows; ++i) {
			for (int j = 0; j < numCols; ++j) {
				if (!taken[i][j]) {
					Log.d(tag, String.format("Free tile [%d, %d]",
							i, j));
					return new TilePosition(i, j);
				}
			}
		}

		// A position outside the grid, returned when every cell is taken.
		return new TilePosition(-10, -10);
	}

	/**
	 * Update tiles.
	 */
	protected void updateTiles() {
		// Every view is rebuilt from each tile's current position after each move.
		rLayoutPuzzle.removeAllViews();
		for (int i = 0; i < numRows; ++i) {
			for (int j = 0; j < numCols; ++j) {
				try {
					TilePosition pos = cuadro[i][j].getCurrentPos();
					int numH = cuadro[i][j].getNumH();
					int numV = cuadro[i][j].getNumV();
					// A 600 px board with 4 columns gives 150 px tiles, and pos.i 2 places the
					// tile at x 300. i is horizontal and j vertical.
					int w = puzzleWidth / numH;
					int h = puzzleHeight / numV;
					int x = pos.i * w;
					int y = pos.j * h;
					cuadro[i][j].setLayoutParams(new AbsoluteLayout.LayoutParams(
							w, h, x, y));
					rLayoutPuzzle.addView(cuadro[i][j]);
				} catch (NullPointerException e) {
					continue;
				}
			}
		}
	}

	private Runnable setCuadrosRunnable = new Runnable() {
		@Override
		public void run() {
			puzzleWidth = rLayoutPuzzle.getMeasuredWidth();
			puzzleHeight = rLayoutPuzzle.getMeasuredHeight();
			updateTiles();
		}
	};
}
