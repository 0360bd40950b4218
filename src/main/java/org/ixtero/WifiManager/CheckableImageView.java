/*
 * An ImageView that keeps a checked flag and adds android state_checked to its drawable state, so
 * a state-list drawable can show the checked look.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable {
    private static final int[] STATE_CHECKED = {
        android.R.attr.state_checked
    };

    private boolean mIsChecked;

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    public void setChecked(boolean isChecked) {
        // Redraws only on a real change, so repeated calls with the same value cost nothing.
        if (mIsChecked != isChecked) {
            mIsChecked = isChecked;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mIsChecked) {
            mergeDrawableStates(drawableState, STATE_CHECKED);
        }
        return drawableState;
    }
}
