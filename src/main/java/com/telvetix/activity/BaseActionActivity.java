/*
 * Gives subclass screens a share button and a "more" button whose popup offers rating the app and
 * removing ads. setActions must run after the subclass sets its content view, since it looks up
 * the action views by id. The single popUp field is shared by the more button, share and
 * onKeyDown, so whichever of them runs while it is showing dismisses it.
 */
package com.telvetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.telvetix.R;

/**
 * Base action manager
 * 
 *
 */
public abstract class BaseActionActivity extends Activity {
	/**
	 * Status of more popup
	 */
	protected PopupWindow popUp = null;
	/**
	 * Flag if in pro mode (no ads)
	 */
	protected boolean mAds = false;

	/**
	 * Setup the action buttons (share, more)
	 */
	protected void setActions() {
		// Converts 12 dp to pixels for this screen: at density 2 this is 24 px, and with a
		// size_action of 48 px the offset becomes 48 / 2 + 24 = 48.
		float twelve = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		setActions(false, (int) (getResources().getDimension(R.dimen.size_action) / 2f + twelve));
	}

	/**
	 * displayInverted swaps the popup background, and rightMargin is the horizontal offset passed
	 * to showAsDropDown. If either action view is missing from the layout, the exception is
	 * printed and the listeners after it are not set.
	 */
	protected void setActions(final boolean displayInverted, final int rightMargin) {
		try {
			findViewById(R.id.ivActionShare).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					share();
				}
			});
			findViewById(R.id.ivActionMore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// A second tap on the more button closes the open popup instead of stacking
					// another one.
					if (popUp != null && popUp.isShowing()) {
						popUp.dismiss();
					} else {
						View popview = View.inflate(BaseActionActivity.this, R.layout.view_popup, null);
						if (displayInverted) {
							popview.setBackgroundResource(R.drawable.popup_inline_2);
						}
						popview.findViewById(R.id.tvRateApp).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Uri uri = Uri.parse("market://details?id=" + getPackageName());
								Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
								// If no activity handles the market URI, the exception is dropped
								// and the popup is still dismissed.
								try {
									startActivity(goToMarket);
								} catch (Exception ignored) {
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											popUp.dismiss();
										} catch (Exception ignored) {
										}
									}
								});
							}
						});

						// When mAds is true the remove-ads entry is shown disabled with no
						// listener.
						if (!mAds) {

							popview.findViewById(R.id.tvRemoveAds).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											onRemoveAds();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														popUp.dismiss();
													} catch (Exception ignored) {
													}
												}
											});
										}
									});
						} else {
							popview.findViewById(R.id.tvRemoveAds).setEnabled(false);
							popview.findViewById(R.id.tvRemoveAds).setOnClickListener(null);
						}

						int width = (int) getResources().getDimension(R.dimen.popup_width);
						int height = (int) getResources().getDimension(R.dimen.popup_height);
						// The popup is created not focusable, so key presses keep reaching this
						// activity's onKeyDown.
						popUp = new PopupWindow(popview, width, height, false);
						popUp.showAsDropDown(findViewById(R.id.ivActionMore), rightMargin, 0);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a chooser to share the app's text
	 */
	protected void share() {
		if (popUp != null && popUp.isShowing()) {
			popUp.dismiss();
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT,
				getString(R.string.share_text, getPackageName()));
		try {
			startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
		} catch (Exception ignored) {
		}
	}

	/**
	 * On remove ads button was pressed
	 */
	protected void onRemoveAds() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// While the popup is showing, any key press only dismisses it and is reported as handled;
		// otherwise default handling applies.
		if (popUp != null && popUp.isShowing()) {
			popUp.dismiss();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

}
