/*
 * Tests the best-network priority list from three sides. It is edited in
 * BestNetworkPriorityListActivity through its row dialogs and a drag on a row's handle. It is
 * written to XML and read back with BestNetworkSwitcher's helpers. The BestNetwork widget's setup,
 * icon and toggle are also checked. Each UI step is followed by Host.settle before its result is
 * checked, and the stored list is compared as ssid-and-level text, so order, names and levels are
 * all checked together.
 */
package org.ixtero.WifiManager.best;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.ixtero.WifiManager.Host;
import org.ixtero.WifiManager.R;
import org.ixtero.WifiManager.fonts.XmlUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

@RunWith(RobolectricTestRunner.class)
public class PriorityListTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() {
        Host.freshProcess();
        wifi.setWifiEnabled(true);
    }

    /**
     * Clicks the row at position, which must already exist as a child view of the list, then sets
     * the dialog's SSID and level spinners by index and presses button. A negative choice leaves
     * that spinner as it was.
     */
    private static void edit(ListView list, int position, int ssidChoice, int levelChoice, int button) {
        list.performItemClick(list.getChildAt(position), position, position);
        Host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (ssidChoice >= 0) {
            ((Spinner) dialog.findViewById(R.id.priority_network_list_item_ssid)).setSelection(ssidChoice);
        }
        if (levelChoice >= 0) {
            ((Spinner) dialog.findViewById(R.id.priority_network_list_item_level)).setSelection(levelChoice);
        }
        // Settled before the button is pressed, so whatever the spinner selections trigger has
        // already run when the dialog is confirmed.
        Host.settle();
        dialog.getButton(button).performClick();
        Host.settle();
    }

    private static void touch(ListView list, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; x and y are in the list's own
        // coordinates.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static String names(List<BestNetworkSwitcher.PriorityEntry> entries) {
        StringBuilder sb = new StringBuilder();
        for (BestNetworkSwitcher.PriorityEntry entry : entries) {
            // Name and level are joined with no separator, so Home and -70 give Home-70, and
            // entries are separated by one space.
            sb.append(entry.ssid).append(entry.level).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void addEditDragAndDeleteAreSavedAndShownAsTheSummary() {
        Host.saveNetwork("Home");
        Host.saveNetwork("Attic");
        Host.saveNetwork("Garden");
        ActivityController<BestNetworkPriorityListActivity> controller = Robolectric.buildActivity(BestNetworkPriorityListActivity.class).setup();
        Host.settle();
        ListView list = controller.get().findViewById(R.id.priority_network_list);
        // The choices are sorted by name: Attic, Garden, Home; the levels run -50, -60 ... -90.
        edit(list, 0, 0, 1, DialogInterface.BUTTON_POSITIVE);
        edit(list, 1, 2, 2, DialogInterface.BUTTON_POSITIVE);
        edit(list, 2, 1, 0, DialogInterface.BUTTON_POSITIVE);
        edit(list, 0, -1, 3, DialogInterface.BUTTON_POSITIVE);
        // Measured and laid out at 480 by 800 so the rows have real bounds for the touch
        // coordinates below; the width check confirms this.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View first = list.getChildAt(0);
        TextView name = first.findViewById(R.id.priority_network_list_item_ssid);
        assertTrue(name.getWidth() > 0);
        assertEquals("Attic", name.getText().toString());
        ImageView handle = first.findViewById(R.id.priority_network_list_item_image);
        // The drag starts at the middle of the first row's handle and ends on the middle of the
        // second row, which puts Attic below Home.
        int x = handle.getLeft() + handle.getWidth() / 2;
        touch(list, MotionEvent.ACTION_DOWN, x, first.getTop() + first.getHeight() / 2);
        View second = list.getChildAt(1);
        touch(list, MotionEvent.ACTION_MOVE, x, second.getTop() + second.getHeight() / 2);
        touch(list, MotionEvent.ACTION_UP, x, second.getTop() + second.getHeight() / 2);
        Host.settle();

        // The neutral button on row 2 removes Garden, which leaves Home-70 Attic-80.
        edit(list, 2, -1, -1, DialogInterface.BUTTON_NEUTRAL);
        controller.get().finish();
        // The stored list is read only after the activity has been finished and destroyed.
        controller.pause().stop().destroy();
        assertEquals("Home-70 Attic-80", names(BestNetworkSwitcher.loadPriorityList(context)));

        BestPrefsActivity prefs = Robolectric.buildActivity(BestPrefsActivity.class).setup().get();
        Preference priority = prefs.findPreference("bestNetworkPriorityList");
        // The summary gives the saved names in list order, joined by a comma and a space.
        assertEquals("Home, Attic", priority.getSummary().toString());
        // Calling the click listener directly must start the priority list activity.
        priority.getOnPreferenceClickListener().onPreferenceClick(priority);
        assertEquals(BestNetworkPriorityListActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePriorityListIsWrittenToXmlAndReadBack() throws Exception {
        // The list is stored as a count plus a name key and a level key for each index, all in the
        // BestNetworkSwitcher file.
        context.getSharedPreferences("BestNetworkSwitcher", 0).edit().putInt("bestNetworkPriorityCount", 2)
                .putString("bestNetwork_0_name", "Home").putInt("bestNetwork_0_level", -70)
                .putString("bestNetwork_1_name", "Attic").putInt("bestNetwork_1_level", -80).commit();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer serializer = XmlUtils.createSerializer(out, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "Priority");
        // The entries are written inside the Priority element opened here.
        BestNetworkSwitcher.writePriorityList(serializer, context);
        serializer.endTag(null, "Priority");
        serializer.endDocument();

        // After clearing the file, the list read back can only come from the XML.
        context.getSharedPreferences("BestNetworkSwitcher", 0).edit().clear().commit();
        XmlPullParser parser = XmlUtils.createParser(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
        // Moves the parser onto the Priority start tag; readPriorityList is given the enclosing
        // tag's name.
        parser.nextTag();
        BestNetworkSwitcher.readPriorityList(parser, context, "Priority");
        assertEquals("Home-70 Attic-80", names(BestNetworkSwitcher.loadPriorityList(context)));

        // An entry without a name drops the one stored at its index, and a list of the same
        // length is still compared with the shorter stored one.
        List<BestNetworkSwitcher.PriorityEntry> list = new ArrayList<>();
        list.add(new BestNetworkSwitcher.PriorityEntry("Home", -70));
        list.add(new BestNetworkSwitcher.PriorityEntry("", -80));
        BestNetworkSwitcher.savePriorityList(context, list);
        assertEquals("Home-70", names(BestNetworkSwitcher.loadPriorityList(context)));
        list.set(1, new BestNetworkSwitcher.PriorityEntry("Garden", -60));
        // Before this save, the stored list holds one entry while the new list holds two. The save
        // returns true and stores Garden-60 second.
        assertTrue(BestNetworkSwitcher.savePriorityList(context, list));
        assertEquals("Home-70 Garden-60", names(BestNetworkSwitcher.loadPriorityList(context)));
    }

    @Test
    public void theWidgetIsConfiguredDrawnOnAndOffAndATapTogglesSwitching() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Creates a BestNetworkWidget with the dark 1x1 layout and keeps its id for the config
        // activity.
        int id = widgets.createWidget(BestNetworkWidget.class, R.layout.holo_dark_simple_widget_1x1);
        Activity config = Robolectric.buildActivity(BestNetworkWidgetConfigActivity.class,
                new Intent(context, BestNetworkWidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Pressing create sets RESULT_OK and saves prefs for this widget id, which loadWidgetPrefs
        // then finds.
        config.findViewById(R.id.button_create).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertTrue(new WidgetState().loadWidgetPrefs(context, id));
        // The widget service draws the widget; with switching off, the toggle shows the Holo_Dark
        // off icon.
        Host.runWidgetService();
        ImageView toggle = widgets.getViewFor(id).findViewById(R.id.toggle);
        assertEquals(org.ixtero.WifiManager.WidgetResources.WidgetTheme.Holo_Dark.offNormalIcon, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        // The broadcast is sent only to this package and carries currState false; afterwards
        // switching is on, and a redraw shows the on icon.
        context.sendBroadcast(new Intent("org.ixtero.WifiManager.TOGGLE_BEST_ACTION").setPackage(context.getPackageName()).putExtra("currState", false));
        Host.runWidgetService();
        assertTrue(BestNetworkSwitcher.getInstance(context).isEnabled());
        toggle = widgets.getViewFor(id).findViewById(R.id.toggle);
        assertEquals(org.ixtero.WifiManager.WidgetResources.WidgetTheme.Holo_Dark.onNormalIcon, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }

}
