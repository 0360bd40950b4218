/*
 * Checks ForgetStore persistence: entries keyed by SSID and a number survive save and a new
 * getInstance, an update with false removes one, and forget removes only the entries handed to it,
 * with the result visible to a new instance without a further save.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForgetStoreTest {

    @Test
    public void entriesLastAcrossInstancesAndForgetDropsOnlyThoseHanded() {
        Context context = RuntimeEnvironment.getApplication();
        ForgetStore store = ForgetStore.getInstance(context);
        store.update("Cafe", 0, true);
        store.update("Cafe", 2, true);
        store.update("Hotel", 2, true);
        // Hotel's entry is set and then cleared, so only Cafe's two entries are saved.
        store.update("Hotel", 2, false);
        store.save();

        ForgetStore again = ForgetStore.getInstance(context);
        assertTrue(again.contains("Cafe", 0));
        assertTrue(again.contains("Cafe", 2));
        assertFalse(again.contains("Hotel", 2));

        again.forget(Collections.singleton(new ForgetStore.ForgetEntry("Cafe", 0)));
        ForgetStore third = ForgetStore.getInstance(context);
        assertEquals(1, third.entries().size());
        assertTrue(third.contains("Cafe", 2));
    }
}
