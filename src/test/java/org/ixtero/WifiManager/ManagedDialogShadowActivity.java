/*
 * Keeps each managed dialog in a per-id cache and routes showDialog through the activity's
 * onCreateDialog(int, Bundle) and onPrepareDialog(int, Dialog, Bundle), so the Bundle reaches the
 * activity. showDialog(int) passes a null Bundle. dismissDialog hides a cached dialog but keeps
 * it. removeDialog also drops it, so the next show creates it again. getDialogById reads the same
 * cache.
 */
package org.ixtero.WifiManager;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's managed dialogs: a device hands showDialog's Bundle to onCreateDialog(int, Bundle),
 * where Robolectric's ShadowActivity calls onCreateDialog(int) and drops it.
 */
@Implements(Activity.class)
public class ManagedDialogShadowActivity extends ShadowActivity {

    /**
     * The activity this shadow stands for; both lifecycle callbacks are invoked on it by
     * reflection, since they are protected.
     */
    @RealObject
    private Activity activity;

    /**
     * Filled on the first successful show of an id and emptied only by removeDialog, so later
     * shows reuse the same instance.
     */
    private final Map<Integer, Dialog> dialogs = new HashMap<>();

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            // A null from onCreateDialog caches nothing and reports false, so a later show tries
            // to create the dialog again.
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        // Runs on every show, including reuse of a cached dialog, so the activity can refresh it
        // with the new args before it appears.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        // Dismissing leaves the dialog cached; a later showDialog reuses it without calling
        // onCreateDialog.
        Dialog dialog = dialogs.get(id);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        // Removing from the cache means the next showDialog for this id calls onCreateDialog
        // again.
        Dialog dialog = dialogs.remove(id);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public Dialog getDialogById(int id) {
        return dialogs.get(id);
    }
}
