/*
 * Maps a seek bar to an alpha value and shows it as a percentage label. The constructor hooks the
 * bar's progress callback to refresh the label and sets the initial text once; getAlpha reads the
 * bar on demand.
 */
package org.ixtero.WifiManager.alpha;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import org.ixtero.WifiManager.R;

public class AlphaController {

    private Activity activity;
    private TextView alphaLabel;
    private SeekBar alphaSeek;

    // factory method; the activity's views must already be set
    public static AlphaController create(Activity anActivity) {
        return new AlphaController(anActivity);
    }

    private AlphaController(Activity anActivity) {
        activity = anActivity;
        alphaLabel = (TextView) activity.findViewById(R.id.widget_alpha_label);
        alphaSeek = (SeekBar) activity.findViewById(R.id.widget_alpha_seek);
        alphaSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateLabel(progress);
            }
        });

        updateLabel(alphaSeek.getProgress());
    }

    public int getAlpha() {
        // Each progress step is worth 16; progress 8 gives 128, and progress 16 gives 256, clamped
        // to 255 to fit one byte.
        int a = alphaSeek.getProgress() * 16;
        if (a < 0) {
            a = 0;
        } else if (a > 255) {
            a = 255;
        }
        return a;
    }

    public void setControlsEnabled(boolean aIsEnabled) {
        alphaLabel.setEnabled(aIsEnabled);
        alphaSeek.setEnabled(aIsEnabled);
    }

    private void updateLabel(int aSeekBarValue) {
        int v = aSeekBarValue * 16;
        if (v < 0) {
            v = 0;
        } else if (v > 256) {
            v = 256;
        }

        // The label clamps at 256 instead, so the top step shows 100%; progress 8 gives 128 * 100
        // / 256 = 50%.
        int pct = v * 100 / 256;
        alphaLabel.setText(activity.getString(R.string.widget_alpha_title, pct));
    }

}
