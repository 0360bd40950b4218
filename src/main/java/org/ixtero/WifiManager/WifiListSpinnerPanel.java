/*
 * Adds kind and sort spinners to the network list. attach restores both selections from settings
 * and registers this panel as their listener. onItemSelected finds which spinner fired by
 * identity, stores the new position in settings, and refreshes through onEnabledChanged(true).
 */
package org.ixtero.WifiManager;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class WifiListSpinnerPanel extends NetworkListBase implements
		AdapterView.OnItemSelectedListener {
	private Spinner kindSpinner;
	private Spinner sortSpinner;

	@Override
	public void attach(WifiControlActivity activity, View parent) {
		super.attach(activity, parent);

		AppSettings settings = this.activity.getSettings();

		this.kindSpinner = (Spinner) activity
				.findViewById(R.id.wifi_list_kind_spinner);
		this.kindSpinner.setSelection(settings.listKind);
		this.kindSpinner.setOnItemSelectedListener(this);

		this.sortSpinner = (Spinner) activity
				.findViewById(R.id.wifi_list_sort_spinner);
		this.sortSpinner.setSelection(settings.listSort);
		this.sortSpinner.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		AppSettings settings = this.activity.getSettings();

		if (this.kindSpinner == parent) {
			// A callback for the position already stored, such as the one set in attach, changes
			// nothing and triggers no refresh.
			if (settings.listKind != position) {
				settings.listKind = position;
				this.onEnabledChanged(true);
			}
		} else if (this.sortSpinner == parent) {
			if (settings.listSort != position) {
				settings.listSort = position;
				this.onEnabledChanged(true);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
