/*
 * A thin, endlessly moving progress bar made of coloured bands. The view owns a private
 * ProgressDrawable; every draw advances mProgress by elapsed time, hands it to the drawable and,
 * while the view is attached and not stopped, schedules another draw 30 ms later. show and hide
 * change visibility and alpha, with hide fading to a low alpha before going GONE, and hideNow
 * going GONE at once and stopping the redraw loop. Size comes from the drawable's dimensions,
 * overridable through minWidth, maxWidth, minHeight and maxHeight attributes.
 */
package org.ixtero.WifiManager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ColorProgressView extends View {
    /**
     * mProgress grows by SCALE per second, so it returns to 0 after 1800 / 0.5 = 3600 seconds.
     */
    private static final float MAX_PROGRESS = 360f * 5;
    private static final int HIDE_DELAY = 100;
    private static final int HIDE_DURATION = 500;
    private static final float HIDE_ALPHA = 0.25f;

    private static final float SCALE = 0.5f;

    private ProgressDrawable mDrawable;

    private float mProgress;

    private float mNormalAlpha;
    private boolean mIsAttached;
    private boolean mIsStopped;
    private long mLastTime;
    private int mMinWidth, mMaxWidth, mMinHeight, mMaxHeight;

    private ViewPropertyAnimator mHideAnimator;

    public ColorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ColorProgressView(Context context) {
        super(context);
        init(context, null);
    }

    public void setStopped(boolean isStopped) {
        mIsStopped = isStopped;
    }

    public void show() {
        mIsStopped = false;
        if (mHideAnimator != null) {
            mHideAnimator.cancel();
        }
        setVisibility(View.VISIBLE);
        setAlpha(mNormalAlpha);
    }

    public void hide() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        if (mHideAnimator != null) {
            return;
        }

        final float alpha = getAlpha();
        // Already at or near the faded level, so no animation is started.
        if (alpha < HIDE_ALPHA) {
            return;
        }

        // Duration scales with how far there is to fade: from alpha 1.0 it is 500 * 0.75 = 375 ms,
        // after a 100 ms delay.
        mHideAnimator = animate().
                alpha(HIDE_ALPHA).
                setDuration((int) (HIDE_DURATION * (alpha - HIDE_ALPHA))).
                setStartDelay(HIDE_DELAY).
                setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The null check tells the first end of this animation apart from later
                        // ones, so GONE is applied only once.
                        if (mHideAnimator != null) {
                            mHideAnimator = null;
                            setVisibility(View.GONE);
                        }
                    }
                });
        mHideAnimator.start();
    }

    public void hideNow() {
        if (mHideAnimator != null) {
            mHideAnimator.cancel();
            mHideAnimator = null;
        }
        setVisibility(View.GONE);
        mIsStopped = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int intrinsicWidth = mDrawable.getIntrinsicWidth();
        int intrinsicHeight = mDrawable.getIntrinsicHeight();

        // The drawable reports no intrinsic width (-1), so min(mMaxWidth, -1) is -1 and the width
        // falls back to mMinWidth.
        int width = Math.max(mMinWidth, Math.min(mMaxWidth, intrinsicWidth));
        int height = Math.max(mMinHeight, Math.min(mMaxHeight, intrinsicHeight));

        // The too-small bit is cleared from the width so a parent never sees this view as wanting
        // more width.
        width = resolveSizeAndState(width, widthMeasureSpec, 0)
                & ~View.MEASURED_STATE_TOO_SMALL;
        height = resolveSizeAndState(height, heightMeasureSpec, 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets invalidation requests from the view's own drawable (setProgress calls
        // invalidateSelf) reach the view.
        return mDrawable == who || super.verifyDrawable(who);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final long now = AnimationUtils.currentAnimationTimeMillis();
        final long dt = now - mLastTime;

        // Example: a 30 ms gap adds 0.5 * 30 / 1000 = 0.015.
        mProgress += SCALE * dt / 1000f;

        mLastTime = now;

        if (mProgress > MAX_PROGRESS) {
            mProgress = 0f;
        }

        final int width = getWidth();
        final int height = getHeight();

        mDrawable.setBounds(0, 0, width, height);
        mDrawable.setProgress(mProgress);

        mDrawable.draw(canvas);

        if (mIsAttached && !mIsStopped) {
            // About 33 frames a second; the loop ends once the view is detached or stopped.
            postInvalidateDelayed(30);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsAttached = true;
        // Resetting mLastTime here keeps the first dt small rather than the whole time since a
        // stale or zero timestamp.
        mProgress = 0f;
        mLastTime = AnimationUtils.currentAnimationTimeMillis();
        // Starts the redraw loop; draw keeps it going from then on.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttached = false;
    }

    private void init(Context context, AttributeSet attrs) {
        mDrawable = new ProgressDrawable(context);
        mDrawable.setCallback(this);

        // The drawable's max width serves as both minimum and maximum default width, and its min
        // height as both height limits.
        mMinWidth = mMaxWidth = mDrawable.maxWidth;
        mMinHeight = mMaxHeight = mDrawable.minHeight;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                    android.R.attr.minWidth, android.R.attr.maxWidth,
                    android.R.attr.minHeight, android.R.attr.maxHeight
            });

            // Indices 0 to 3 follow the order of the attribute array above; each falls back to the
            // drawable default when the attribute is absent.
            mMinWidth = a.getDimensionPixelSize(0, mMinWidth);
            mMaxWidth = a.getDimensionPixelSize(1, mMaxWidth);
            mMinHeight = a.getDimensionPixelSize(2, mMinHeight);
            mMaxHeight = a.getDimensionPixelSize(3, mMaxHeight);

            a.recycle();
        }

        mNormalAlpha = 1.0f;
        setAlpha(mNormalAlpha);
    }

    private static class ProgressDrawable extends Drawable {
        private static final int[] COLORS = {
            0x00f44336, 0x004caf50, 0x002196f3, 0x003f51b5, 0x00ffc107
        };

        /**
         * Paints are created lazily on first draw, one per colour.
         */
        private final Paint[] paints = new Paint[COLORS.length];

        private float progress;

        private int minHeight;
        private int maxWidth;

        private Rect bounds = new Rect();

        public ProgressDrawable(Context context) {
            Resources resources = context.getResources();
            minHeight = resources.getDimensionPixelSize(R.dimen.color_progress_min_height);
            maxWidth = resources.getDimensionPixelSize(R.dimen.color_progress_max_width);
        }

        public void setProgress(float progress) {
            this.progress = progress;
            invalidateSelf();
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            this.bounds.set(bounds);
        }

        @Override
        public int getIntrinsicHeight() {
            return minHeight;
        }

        @Override
        public void draw(Canvas canvas) {
            final int width = bounds.width();
            if (width <= 0) {
                return;
            }

            // Offset driver in pixels: progress 1.0 with a maxWidth of 200 gives 200.
            final float pw = progress * maxWidth;

            float p = 1f;
            float s = 0.5f;

            for (int i = 0, N = COLORS.length; i < N; i++) {
                Paint paint = paints[i];
                if (paint == null) {
                    paint = paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.FILL);
                    // Each colour is given the same fixed alpha byte on top of its RGB value.
                    paint.setColor(0xa0000000 | COLORS[i]);
                }

                // Each band moves p times as fast as the first and wraps with the modulo. Example:
                // width 200, pw 200: band 0 (p 1) starts at 200 % 200 = 0, and band 1 (p 1.25) at
                // 250 % 200 = 50.
                float left = bounds.left + (int) (pw / width * p * width) % width;
                // Band width is s times the view width: 100 px for the first band at width 200,
                // then about 69 px, each later band being 1.45 times narrower.
                int right = (int) (s * width + left);
                if (right <= bounds.right) {
                    canvas.drawRect(left, bounds.top, right, bounds.bottom, paint);
                } else {
                    // A band running past the right edge is split. Example: left 150, right 250,
                    // width 200 gives 150 to 200 plus 0 to 50.
                    int overflow = right - bounds.width();
                    canvas.drawRect(bounds.left, bounds.top, overflow, bounds.bottom, paint);
                    canvas.drawRect(left, bounds.top, bounds.right, bounds.bottom, paint);
                }

                p = 1.25f * p;
                s = s / 1.45f;
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getIntrinsicWidth() {
            // -1 is the Drawable convention for having no intrinsic width.
            return -1;
        }

        @Override
        public int getOpacity() {
            // Translucent because every band colour carries partial alpha.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
