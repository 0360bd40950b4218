/*
 * Factory and abstract interface for action bar Up navigation; create always returns an
 * ActionBarUpNavigation.
 */
package org.ixtero.WifiManager.compat;

import android.app.Activity;

public abstract class ActionBarCompat {

	public static ActionBarCompat create(Activity aActivity) {
		return new ActionBarUpNavigation(aActivity);
	}

	public abstract void enableHomeUp();

	public abstract boolean isHomeItem(int aItemId);


}
