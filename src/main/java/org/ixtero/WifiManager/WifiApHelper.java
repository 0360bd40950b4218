/*
 * Reaches the platform WifiManager's hidden hotspot methods by reflection to read, toggle and
 * switch off the wifi access point. resolveApMethods looks both methods up once and caches them in
 * static fields. The methods that change or read the AP state call it first and fail when the
 * lookup did. Starting the AP saves the current wifi state to the "WifiTetherWidgetPrefs"
 * preferences and turns wifi off. Stopping it reads that state back and turns wifi on again if it
 * had been on or coming on.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.List;

public class WifiApHelper
  {
    /**
     * Both methods stay null when lookup fails, and resolveApMethods reports success only if both
     * were found.
     */
    private static Method getWifiApStateMethod;
    private static Method setWifiApEnabledMethod;
    /**
     * Set before the lookup runs, so a failed lookup is never retried during the life of the
     * class.
     */
    private static boolean apMethodsResolved;

    /**
     * Built on first request and then reused for every later call.
     */
    private static Intent tetherSettingsIntent;


    /**
     * Always false on Android O and later, with no reflection at all. On earlier versions it is
     * true only when both hidden methods resolve.
     */
    public static boolean isTetherSupported(Context context)
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          {
            return false;
          }

        android.net.wifi.WifiManager wifiManager = WifiUtils.getWifiManager(context);

        if (wifiManager != null)
            return resolveApMethods(wifiManager);

        return false;
      }

    /**
     * Example: a raw value of 13 returns 3, and a raw 3 stays 3. Lookup failure, a non-Integer
     * result or an invocation error all give -1.
     */
    public static int getWifiApStateValue(android.net.wifi.WifiManager wifiManager)
      {
        if (resolveApMethods(wifiManager))
          {
            try
              {
                Object result = getWifiApStateMethod.invoke(wifiManager);

                if (result instanceof Integer)
                  {
                    int stateValue = (int) result;

                    if (stateValue >= 10) // Map states reported from 10 upward onto 0..4
                        return stateValue - 10;

                    return stateValue;
                  }
              }
            catch (Exception ex) // Problem accessing the method
              {
              }
          }

        return -1; // Failed
      }

    /**
     * The current state sets the direction: -1, 1 or 4 start the AP, 3 stops it, and any other
     * value (such as 0 or 2) changes nothing and returns -1. Returns 2 after an accepted start, 0
     * after an accepted stop, 4 on lookup or invocation failure, and -1 otherwise.
     */
    public static int toggleWifiAp(Context context)
      {
        android.net.wifi.WifiManager wifiManager = WifiUtils.getWifiManager(context);

        if (wifiManager != null)
          {
            if (resolveApMethods(wifiManager))
              {
                int state = WifiApHelper.getWifiApStateValue(wifiManager);

                if (state == -1 || state == 1 || state == 4)
                  {
                    try
                      {
                        // Save current Wifi state
                        int prevWifiState = wifiManager.getWifiState();

                        // The wifi state is saved before wifi is switched off, so the later stop
                        // can restore it. The save uses a synchronous commit.
                        saveWifiState(context, prevWifiState);
                        if (prevWifiState == android.net.wifi.WifiManager.WIFI_STATE_ENABLED ||
                          prevWifiState == android.net.wifi.WifiManager.WIFI_STATE_ENABLING)
                            wifiManager.setWifiEnabled(false);

                        // A null WifiConfiguration is passed as the first argument, so no hotspot
                        // configuration is supplied with the call.
                        Object result =
                          setWifiApEnabledMethod.invoke(wifiManager, null, true);

                        if (result instanceof Boolean && (boolean) result)
                            return 2;
                        // The AP did not start, so wifi goes back on as it was.
                        if (prevWifiState == android.net.wifi.WifiManager.WIFI_STATE_ENABLED ||
                          prevWifiState == android.net.wifi.WifiManager.WIFI_STATE_ENABLING)
                            wifiManager.setWifiEnabled(true);
                      }
                    catch (Exception ex)
                      {
                        FileLogger.logWarning("WifiTether", "Error changing AP state", ex);
                        // Reads back the stored state. If the failure came before saveWifiState
                        // finished, this is the value left by an earlier toggle, or DISABLED if
                        // none.
                        int prevWifiState = loadPrevWifiState(context);
                        if (prevWifiState == android.net.wifi.WifiManager.WIFI_STATE_ENABLED ||
                          prevWifiState == android.net.wifi.WifiManager.WIFI_STATE_ENABLING)
                            wifiManager.setWifiEnabled(true);
                        return 4;
                      }
                  }
                else if (state == 3)
                  {
                    try
                      {
                        // Turn off Wifi Tether
                        Object result =
                          setWifiApEnabledMethod.invoke(wifiManager, null, false);
                        // Wifi is restored from the saved state whatever the stop call returned. A
                        // non-Boolean result falls through to -1.
                        int prevWifiState = loadPrevWifiState(context);

                        if (prevWifiState == android.net.wifi.WifiManager.WIFI_STATE_ENABLED ||
                          prevWifiState == android.net.wifi.WifiManager.WIFI_STATE_ENABLING)
                            wifiManager.setWifiEnabled(true);

                        if (result instanceof Boolean)
                            return ((boolean) result ? 0 : -1);
                      }
                    catch (Exception ex)
                      {
                        FileLogger.logWarning("WifiTether", "Error changing AP state", ex);
                        return 4;
                      }
                  }
              }
            else // Problem with methods
              {
                return 4;
              }
          }
        else // No Wifi Manager service
          {
            return 4;
          }

        return -1;// Failed
      }

    /**
     * Acts only in states 2 and 3; other states return -1 without any call. Returns 0 or -1 from
     * the platform's answer, and 4 on lookup or invocation failure. It does not touch the saved
     * wifi state.
     */
    public static int disableWifiAp(android.net.wifi.WifiManager wifiManager)
      {
        if (resolveApMethods(wifiManager))
          {
            int state = WifiApHelper.getWifiApStateValue(wifiManager);

            if (state == 2 || state == 3)
              {
                try
                  {
                    Object result =
                      setWifiApEnabledMethod.invoke(wifiManager, null, false);

                    if (result instanceof Boolean)
                        return ((boolean) result ? 0 : -1);
                  }
                catch (Exception ex)
                  {
                    FileLogger.logWarning("WifiTether", "Error changing AP state", ex);

                    return 4;
                  }
              }
          }
        else // Problem with methods
          {
            return 4;
          }

        return -1; // Failed
      }

    /**
     * Prefers the settings package's TetherSettings activity when the package manager resolves it.
     * Otherwise it falls back to the wireless settings action. The choice is stored in a static
     * field, under the class lock, and reused.
     */
    public static Intent getTetherSettingsIntent(Context context)
      {
        synchronized (WifiApHelper.class)
          {
            if (tetherSettingsIntent == null)
              {
                Intent i = new Intent();
                i.setClassName(
                  "com.android.settings", "com.android.settings.TetherSettings");

                List<ResolveInfo> resolveInfoList = context.getPackageManager().
                  queryIntentActivities(i, 0);
                if (resolveInfoList == null || resolveInfoList.size() == 0)
                  {
                    // Tethering settings not available, so use wireless settings
                    i = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                  }

                tetherSettingsIntent = i;
              }

            return tetherSettingsIntent;
          }
      }

    /**
     * Writes under key PrevWifiState, in the preference file with the same name TetherWidgetPrefs
     * uses.
     */
    private static void saveWifiState(Context context, int wifiState)
      {
        SharedPreferences prefs =
          context.getSharedPreferences("WifiTetherWidgetPrefs", Context.
            MODE_PRIVATE);

        if (prefs != null)
          {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
              {
                editor.putInt("PrevWifiState", wifiState);
                editor.commit();
              }
          }
      }

    /**
     * Falls back to WIFI_STATE_DISABLED when no state was saved, so callers then leave wifi off.
     */
    private static int loadPrevWifiState(Context context)
      {
        SharedPreferences prefs =
          context.getSharedPreferences("WifiTetherWidgetPrefs", Context.
            MODE_PRIVATE);

        if (prefs != null)
            return prefs.getInt("PrevWifiState", android.net.wifi.WifiManager.
              WIFI_STATE_DISABLED);

        return android.net.wifi.WifiManager.WIFI_STATE_DISABLED;
      }

    // Returns true iff methods are available
    private static boolean resolveApMethods(android.net.wifi.WifiManager wifiManager)
      {
        // getDeclaredMethod searches only the runtime class of the given manager, not its
        // superclasses. Only NoSuchMethodException is caught here.
        synchronized (WifiApHelper.class)
          {
            if (!apMethodsResolved)
              {
                apMethodsResolved = true;
                try
                  {
                    Class clz = wifiManager.getClass();

                    getWifiApStateMethod = clz.getDeclaredMethod("getWifiApState");
                    setWifiApEnabledMethod =
                      clz.getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
                  }
                catch (NoSuchMethodException ex)
                  {
                  }
              }

            // If the second lookup fails after the first succeeded, one field is set but the
            // result is still false.
            return getWifiApStateMethod != null && setWifiApEnabledMethod != null;
          }
      }
  }
