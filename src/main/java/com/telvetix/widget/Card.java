/*
 * A CardView that stacks two full-size ImageViews: a background layer below and a padded
 * foreground image above. The foreground is set either directly on the calling thread, or decoded
 * on a new thread, rounded, and posted back to the view. requestedRes is shared between the
 * calling thread and those posts, so that only the latest asynchronous request is shown.
 */
package com.telvetix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telvetix.R;

public class Card extends CardView {
    private static final String TAG = Card.class.getSimpleName();
    private final ImageView image;
    private ImageView bg;
    private final BitmapFactory.Options opts = new BitmapFactory.Options();
    /** The latest resource asked of setImageResource; an older decode that ends later is dropped. */
    private int requestedRes;

    public Card(Context context) {
        this(context, null);
    }

    public Card(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Card(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setUseCompatPadding(false);

        setContentPadding(0, 0, 0, 0);
        setRadius(getResources().getDimension(R.dimen.size_grid_levels) / 2);

        // The decoder keeps every second pixel in each dimension, so a 400x400 resource becomes
        // 200x200 and uses a quarter of the memory.
        opts.inSampleSize = 2;

        // bg is added before image, so it draws beneath it.
        bg = new ImageView(context);
        bg.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(bg);

        image = new ImageView(context);
        image.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                           ViewGroup.LayoutParams.MATCH_PARENT));
        int padding = (int) getResources().getDimension(R.dimen.padding_view);
        image.setPadding(padding, padding, padding, padding);
        addView(image);
    }

    /**
     * Shows the resource at full size with no rounding and leaves requestedRes unchanged, so a
     * decode still pending can replace it later.
     */
    public void setImageResourceSync(int imgRes) {
        image.setImageResource(imgRes);
    }

    public void setBackgroundRes(int bgRes) {
        bg.setImageResource(bgRes);
    }

    public void setImageResource(final int imgRes) {
        requestedRes = imgRes;
        // Decode and round off the UI thread, then hand the drawable back to the view
        Thread t = new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imgRes, opts);

                if (bitmap != null) {
                    final RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    if (rounded != null) {
                        // The radius is half the longer side, e.g. 200x120 gives 100; a square
                        // bitmap becomes a circle.
                        rounded.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);

                        image.post(new Runnable() {
                            @Override
                            public void run() {
                                // If requests for A and then B are made and A's decode finishes
                                // last, requestedRes already holds B, so A is dropped.
                                if (requestedRes == imgRes) {
                                    image.setImageDrawable(rounded);
                                }
                            }
                        });
                    }
                }
            }
        };
        t.start();
    }
}
