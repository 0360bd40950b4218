/*
 * Applies a transparency level to one view of a RemoteViews. Values of 240 and above count as
 * opaque and change nothing; below that, API levels before P call setDrawableParameters by
 * reflection with the exact alpha, while P and later swap in one of eight caller-supplied
 * background resources instead.
 */
package org.ixtero.WifiManager;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.RemoteViews;

import java.lang.reflect.Method;

public class RemoteViewsAlpha {
    private static String TAG = "AlphaHack";

    private static final boolean LEGACY_SDK = Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
    
    // Hidden RemoteViews.setDrawableParameters, looked up once via reflection
    private static final Object reflectLock = new Object();
    /**
     * Set before the lookup is tried, so a failed lookup is not repeated on every call; the Method
     * then stays null and later calls do nothing.
     */
    private static boolean reflectInitialized = false;
    private static Method setDrawableParametersMethod = null;

    /**
     * backgrounds must hold exactly eight resource ids for the newer path to act; otherwise, and
     * for negative alpha, the views are left unchanged.
     */
    public static void applyAlpha(RemoteViews views, int viewId, int alpha, int[] backgrounds) {
        if (alpha >= 240) {
            alpha = 255;
        }
        if (alpha >= 0 && alpha < 255) {
            if (LEGACY_SDK) {
                applyAlphaReflective(views, viewId, alpha);
            }
            else {
                if (backgrounds != null && backgrounds.length == 8) {
                    applyAlphaBackground(views, viewId, alpha, backgrounds);
                }
            }
        }
    }

    @SuppressLint("PrivateApi")
    private static void applyAlphaReflective(RemoteViews views, int viewId, int alpha) {
        synchronized (reflectLock) {
            if (! reflectInitialized) {
                reflectInitialized = true;
                try {
                    setDrawableParametersMethod = RemoteViews.class.getDeclaredMethod(
                            "setDrawableParameters", 
                            Integer.TYPE, 
                            Boolean.TYPE, 
                            Integer.TYPE, 
                            Integer.TYPE, 
                            PorterDuff.Mode.class, 
                            Integer.TYPE);
                    FileLogger.logInfo(TAG, "RemoteViews alpha");
                } catch (Exception ex) {
                    FileLogger.logWarning(TAG, "getDeclaredMethod", ex);
                }
            }
        }
        
        if (setDrawableParametersMethod != null) {
            try {
                setDrawableParametersMethod.invoke(views,
                        viewId,
                        true,
                        alpha,
                        -1,
                        null,
                        -1);
            } catch (Exception ex) {
                FileLogger.logWarning(TAG, "Method.invoke", ex);
            }
        }
    }

    private static void applyAlphaBackground(RemoteViews views, int viewId, int alpha, int[] backgrounds) {
        // Repeats the opaque cut-off so this method also ignores near-opaque values when called on
        // its own.
        if (alpha >= 240) {
            return;
        }
        
        // Maps 0 .. 239 to a background index 0 .. 7
        alpha = (alpha + 16) / 32;
        // Rounds to the nearest of eight steps: alpha 100 gives (100 + 16) / 32 = 3, so
        // backgrounds[3] is used; alpha 0 gives 0 and alpha 239 gives 7.
        if (alpha < 0 || alpha >= 8) {
            return;
        }
        
        views.setInt(viewId, "setBackgroundResource", backgrounds[alpha]);
    }
}
