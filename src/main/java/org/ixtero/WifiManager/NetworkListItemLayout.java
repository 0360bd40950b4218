/*
 * A network-list row that places its signal-toggle child against its right edge at full row height
 * after the normal layout pass. It can also paint itself in a solid color and then put back the
 * background it had when it was built once the color is set back to zero. The item animator in
 * NetworkListView sets that color while rows move.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class NetworkListItemLayout extends RelativeLayout {

    public View mSignalToggleView;

    private int         mOpaqueColor;
    private Drawable    mSaveBackground;

    public NetworkListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The background is captured here, before any setForceOpaque call can replace it, so that
        // setting the color back to zero restores this drawable.
        mSaveBackground = getBackground();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSignalToggleView = findViewById(R.id.wifi_item_signal_toggle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mSignalToggleView != null) {
            int width = mSignalToggleView.getMeasuredWidth();
            // The coordinates are relative to this layout, so r - l is its own width. For example,
            // with l=0, r=480 and a measured width of 96, the toggle spans 384 to 480 and takes
            // the full height b - t.
            mSignalToggleView.layout(r - l - width, 0, r - l, b - t);
        }
    }

    public void setForceOpaque(int opaqueColor) {
        // Zero means not forced. Asking again for the current color skips both the log line and
        // the background change.
        if (mOpaqueColor != opaqueColor) {
            mOpaqueColor = opaqueColor;
            FileLogger.logInfo("NetworkList", "setForceOpaque %d %d", System.identityHashCode(this), opaqueColor);
            if (mOpaqueColor != 0) {
                setBackgroundColor(mOpaqueColor);
            } else {
                setBackgroundDrawable(mSaveBackground);
            }
        }
    }
}
