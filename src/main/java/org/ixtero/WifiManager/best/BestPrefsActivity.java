/*
 * Shows the best-network switcher preferences from an XML resource, stored in a fixed
 * shared-preferences file. BestNetworkSwitcher supplies a listener object for the preference
 * screen, which is refreshed on every resume, and when the activity finishes the switcher applies
 * its component state.
 */
package org.ixtero.WifiManager.best;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import org.ixtero.WifiManager.R;
import org.ixtero.WifiManager.WifiUtils;
import org.ixtero.WifiManager.compat.ActionBarCompat;

public class BestPrefsActivity extends PreferenceActivity {
    protected ActionBarCompat mActionBar;
    /**
     * Subclasses can swap the XML through setPrefsResourceId, which has to be called before
     * onCreate reads the value.
     */
    private int mPrefsResourceId = R.xml.prefs_best_network_switcher;
    private BestNetworkSwitcher.Refreshable mBestNetworkPreferenceUI;

    protected void setPrefsResourceId(int resourceId) {
        mPrefsResourceId = resourceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WifiUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        // The file name is set before the XML is added so that these preferences read and write
        // that file.
        getPreferenceManager().setSharedPreferencesName("org.ixtero.WifiControl.Prefs");
        addPreferencesFromResource(mPrefsResourceId);

        mActionBar = ActionBarCompat.create(this);
        mActionBar.enableHomeUp();

        mBestNetworkPreferenceUI = BestNetworkSwitcher.createPrefsListener(this, getPreferenceScreen());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // createPrefsListener's result may be null, so the refresh is guarded.
        if (mBestNetworkPreferenceUI != null)
            mBestNetworkPreferenceUI.refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a finishing activity applies the component state, not one destroyed for recreation.
        if (this.isFinishing()) {
            BestNetworkSwitcher.getInstance(this).applyComponentState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            if (mActionBar != null && mActionBar.isHomeItem(item.getItemId())) {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
