/*
 * Saves the same widget prefs under ids 7 and 8, deletes the state for 7, and expects loading to
 * fail for 7 but still succeed for 8, so deleteState is expected to affect one widget id only.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TetherWidgetPrefsTest {

    @Test
    public void deletingAWidgetDropsOnlyItsPrefs() {
        Context context = RuntimeEnvironment.getApplication();
        TetherWidgetPrefs prefs = new TetherWidgetPrefs();
        prefs.alpha = 0x80;
        prefs.saveWidgetPrefs(context, 7);
        prefs.saveWidgetPrefs(context, 8);

        TetherWidgetPrefs.deleteState(context, 7);

        // loadWidgetPrefs reports whether stored prefs exist for the id, which is what both
        // assertions test.
        assertFalse(new TetherWidgetPrefs().loadWidgetPrefs(context, 7));
        assertTrue(new TetherWidgetPrefs().loadWidgetPrefs(context, 8));
    }
}
