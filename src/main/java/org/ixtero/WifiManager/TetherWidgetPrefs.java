/*
 * Binds the shared widget-preference store to the "WifiTetherWidgetPrefs" name, for instances and
 * for deleting one widget's saved state.
 */
package org.ixtero.WifiManager;

import android.content.Context;

public class TetherWidgetPrefs extends WidgetPrefs
  {
    public TetherWidgetPrefs()
      {
        super("WifiTetherWidgetPrefs");
      }

    public static void deleteState(Context context, int widgetId)
      {
        WidgetPrefs.deleteWidgetPrefs(context, "WifiTetherWidgetPrefs", widgetId);
      }
  }
