/*
 * Implements Up navigation on the platform ActionBar: enableHomeUp shows the Up affordance when
 * the activity has an action bar, and isHomeItem matches the home menu id.
 */
package org.ixtero.WifiManager.compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.app.ActionBar;
import android.app.Activity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class ActionBarUpNavigation extends ActionBarCompat {

	private final ActionBar actionBar;


	
	ActionBarUpNavigation(Activity aActivity) {
		actionBar = aActivity.getActionBar();

	}

	@Override
	public void enableHomeUp() {
		// An activity without an action bar gives null here, making this a no-op.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean isHomeItem(int aItemId) {
		return aItemId == android.R.id.home;
	}


}
