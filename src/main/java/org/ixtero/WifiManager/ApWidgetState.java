/*
 * Holds one widget's settings and keeps them in the "ApStateWidget" preferences file, each under a
 * key name with the widget id appended. load fills the fields only when the WidgetPresent flag for
 * that id is set, save writes all six keys and marks the id present, and delete removes them. The
 * security type is a code from 0 to 3 in memory and a string in storage.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.SharedPreferences;

public class ApWidgetState {
    public static final byte[] ENCODED_TABLE = new byte[98];

    public int widgetId;
    public String networkSsid;
    public int securityCode;
    public boolean showDescription;
    public int style;
    public int alpha;
    
    /**
     * Defaults: no widget id (-1), unknown security (-1) and alpha 255.
     */
    public ApWidgetState() {
        widgetId = -1;
        networkSsid = null;
        securityCode = -1;
        showDescription = false;
        style = 0;
        alpha = 255;
    }
    
    /**
     * Returns false and leaves every field unchanged when the presence flag is missing; example:
     * id 42 reads WidgetPresent42, Style42, Alpha42 and so on.
     */
    public boolean load(Context context, int widgetId) {
        boolean rv = false;
        
        SharedPreferences prefs = context.getSharedPreferences("ApStateWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String suffix = String.valueOf(widgetId);
            if (prefs.getBoolean("WidgetPresent" + suffix, false)) {
                this.widgetId = widgetId;
                style = prefs.getInt("Style" + suffix, 0);
                alpha = prefs.getInt("Alpha" + suffix, 255);
                networkSsid = prefs.getString("NetworkSSID" + suffix, null);
                securityCode = securityToCode(prefs.getString("NetworkSecurity" + suffix, null));
                showDescription = prefs.getBoolean("Description" + suffix, false);
                rv = true;
            }
        }
        
        return rv;
    }
    
    /**
     * commit writes synchronously, so the settings are stored before save returns; widgetId is
     * updated even if no editor was available.
     */
    public void save(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("ApStateWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                final String suffix = String.valueOf(widgetId);
                ed.putInt("Style" + suffix, style);
                ed.putInt("Alpha" + suffix, alpha);
                ed.putString("NetworkSSID" + suffix, networkSsid);
                ed.putString("NetworkSecurity" + suffix, codeToSecurity(securityCode));
                ed.putBoolean("Description" + suffix, showDescription);
                ed.putBoolean("WidgetPresent" + suffix, true);
                ed.commit();
            }
        }
        this.widgetId = widgetId;
    }

    /**
     * Removes the same six keys save writes, including the presence flag, so a later load for this
     * id returns false.
     */
    static public void delete(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("ApStateWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                final String suffix = String.valueOf(widgetId);
                ed.remove("Style" + suffix);
                ed.remove("Alpha" + suffix);
                ed.remove("NetworkSSID" + suffix);
                ed.remove("NetworkSecurity" + suffix);
                ed.remove("Description" + suffix);
                ed.remove("WidgetPresent" + suffix);
                ed.commit();
            }
        }
    }

    /**
     * Null or unrecognised strings give -1, and codeToSecurity turns -1 back into null, so an
     * unknown type stays unset across a save.
     */
    private int securityToCode(String sec) {
        if (sec != null) {
            if (sec.equals("open")) {
                return 0;
            }
            if (sec.equals("wep")) {
                return 1;
            }
            if (sec.equals("wpa")) {
                return 2;
            }
            if (sec.equals("eap")) {
                return 3;
            }
        }
        return -1;
    }
    
    private String codeToSecurity(int code) {
        switch (code) {
        case 0: return "open";
        case 1: return "wep";
        case 2: return "wpa";
        case 3: return "eap";
        default: return null;
        }
    }
}
