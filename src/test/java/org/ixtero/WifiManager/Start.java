/*
 * The helpers are shared with other tests. giveRadioNetworks turns Wi-Fi on, saves one network and
 * sets three scan results. scan builds a single result. addScan appends one result to the current
 * list. printRows walks a view tree depth first and prints each visible, non-empty TextView. The
 * test sets the networks, builds the launcher activity, waits through Host.settle, prints the list
 * rows and draws the window into a PNG.
 */
package org.ixtero.WifiManager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host's part only. The radio gets a few networks, then the launcher screen starts
 * as the manifest declares it; the rows the list shows are printed and the window is saved as
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Builds a scan result for the shadow's list; the BSSID, capabilities, level in dBm and
     * frequency in MHz are set by the caller.
     */
    static ScanResult scan(String ssid, String bssid, String caps, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = caps;
        result.level = level;
        result.frequency = frequency;
        // The timestamp is kept in microseconds, hence milliseconds times 1000.
        result.timestamp = System.currentTimeMillis() * 1000;
        return result;
    }

    static void giveRadioNetworks(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        // A saved config holds a text SSID in double quotes, while scan results carry it bare, as
        // in the "Home" result below.
        home.SSID = "\"Home\"";
        // WPA_PSK matches the WPA2-PSK capability that the Home scan result advertises.
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // On a device the networks this app saved name it as their creator.
        home.creatorName = context.getPackageName();
        wifiManager.addNetwork(home);
        List<ScanResult> results = new ArrayList<>();
        // 2437 MHz is 2.4 GHz channel 6, 5180 MHz is 5 GHz channel 36 and 2412 MHz is channel 1;
        // the levels run from strong (-52) to weak (-80).
        results.add(scan("Home", "00:00:0c:12:34:56", "[WPA2-PSK-CCMP][ESS]", -52, 2437));
        results.add(scan("Cafe", "00:00:b4:65:43:21", "[ESS]", -71, 5180));
        results.add(scan("Office", "00:00:ca:11:22:33", "[WPA2-EAP-CCMP][ESS]", -80, 2412));
        // Replaces the shadow's scan list as a whole; addScan is the helper for appending.
        shadowOf(wifiManager).setScanResults(results);
    }

    static void addScan(WifiManager wifiManager, ScanResult result) {
        List<ScanResult> results = new ArrayList<>();
        // Guarded because the list can be null before any results have been set.
        if (wifiManager.getScanResults() != null) {
            results.addAll(wifiManager.getScanResults());
        }
        results.add(result);
        shadowOf(wifiManager).setScanResults(results);
    }

    static void printRows(View view, String indent) {
        // Only the view's own visibility is checked, so a visible TextView inside a hidden group
        // is still printed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Every depth gets the same indent, so the output is a flat list of texts in tree
                // order.
                printRows(group.getChildAt(i), indent);
            }
        }
    }

    @Test
    public void start() throws Exception {
        // The networks are in place before the activity is built, so its first load already finds
        // them.
        giveRadioNetworks(RuntimeEnvironment.getApplication());
        WifiControlActivity activity = Robolectric.buildActivity(WifiControlActivity.class).setup().get();
        // The network loader answers from its own thread; the list then animates its rows in.
        Host.settle();
        View decor = activity.getWindow().getDecorView();
        View list = decor.findViewById(R.id.network_list_list_view);
        System.out.println("The network list shows:");
        printRows(list, "  ");
        // Each side is at least 1 because createBitmap throws on a zero width or height, which a
        // decor that has not been laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Needs an existing target directory; otherwise the stream cannot be opened and the test
        // fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
