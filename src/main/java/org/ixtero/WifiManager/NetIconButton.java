/*
 * A checkable image that a click can only check, never uncheck. setChecked reports to the single
 * registered listener only when the state really changes, so tapping an icon that is already
 * checked sends nothing.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.util.AttributeSet;

/** An icon choice: a tap checks it (never unchecks), and every change is reported. */
public class NetIconButton extends CheckableImageView {

	public interface IconCheckListener {
		void onCheckedChanged(NetIconButton button, boolean isChecked);
	}

	private IconCheckListener listener;

	public NetIconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setOnClickListener(v -> setChecked(true));
	}

	public void setOnCheckedChangeListener(IconCheckListener listener) {
		this.listener = listener;
	}

	@Override
	public void setChecked(boolean isChecked) {
		// A call with the current state returns here, so the listener is not told twice.
		if (isChecked != isChecked()) {
			super.setChecked(isChecked);
			if (listener != null) {
				listener.onCheckedChanged(this, isChecked);
			}
		}
	}
}
