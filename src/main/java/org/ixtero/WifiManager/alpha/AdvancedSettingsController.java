/*
 * Toggles the static IP and proxy sections of a dialog with two checkboxes and combines their
 * validity. It builds an AddressController and a ProxyConfigController over the same root view
 * with itself as their listener, forwarding their validation changes upward unchanged. Checking a
 * box shows its section and scrolls the dialog toward the bottom; the getters return settings only
 * for checked sections.
 */
package org.ixtero.WifiManager.alpha;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import org.ixtero.WifiManager.AddressConfig;
import org.ixtero.WifiManager.ProxyConfig;
import org.ixtero.WifiManager.R;

public class AdvancedSettingsController implements CompoundButton.OnCheckedChangeListener, ValidationListener,
        SecurityValidator {

    private ValidationListener listener;

    private ScrollView scrollView;
    private Runnable scrollAction = () -> scrollToBottom();

    private CheckBox staticIpBox;
    private ViewGroup staticIpGroup;

    private AddressController ipForm;

    private CheckBox proxyBox;
    private ViewGroup proxyGroup;
    private ProxyConfigController proxyForm;

    public AdvancedSettingsController(View aRootView, ValidationListener aListener) {
        listener = aListener;

        scrollView = (ScrollView) aRootView.findViewById(R.id.dlg_scroll_root);

        staticIpBox = (CheckBox) aRootView.findViewById(R.id.apaction_ip_static);
        staticIpBox.setOnCheckedChangeListener(this);
        staticIpBox.setVisibility(View.VISIBLE);
        staticIpGroup = (ViewGroup) aRootView.findViewById(R.id.apaction_ip_static_group);
        ipForm = new AddressController(aRootView, this, null);

        proxyBox = (CheckBox) aRootView.findViewById(R.id.apaction_proxy);
        proxyBox.setOnCheckedChangeListener(this);
        proxyBox.setVisibility(View.VISIBLE);
        proxyGroup = (ViewGroup) aRootView.findViewById(R.id.apaction_proxy_group);
        proxyForm = new ProxyConfigController(aRootView, this, null);
    }

    private void scrollToBottom() {
        // A large y offset, so the smooth scroll moves to the end of the content where the newly
        // shown section sits.
        scrollView.smoothScrollTo(0, 32767);
    }

    public AddressConfig getIpSettings() {
        // An unchecked box gives null, and a checked box with invalid fields also gives null
        // through ipForm.getSettings.
        return staticIpBox.isChecked() ? ipForm.getSettings() : null;
    }

    public ProxyConfig getProxySettings() {
        return (proxyBox != null && proxyBox.isChecked()) ? proxyForm.getSettings() : null;
    }

    // listener for checkboxes
    @Override
    public void onCheckedChanged(CompoundButton aButton, boolean aChecked) {
        if (staticIpBox == aButton) {
            staticIpGroup.setVisibility(aChecked ? View.VISIBLE : View.GONE);
        } else if (proxyBox == aButton) {
            proxyGroup.setVisibility(aChecked ? View.VISIBLE : View.GONE);
        }

        if (aChecked && scrollView != null) {
            // Posted rather than run directly so the scroll happens after the section just made
            // visible has been laid out.
            scrollView.post(scrollAction);
        }

        // Reports with this controller, since toggling a section changes which forms count toward
        // validity.
        listener.onValidationChanged(this);
    }

    // called by our static or proxy config forms when form validity changes
    @Override
    public void onValidationChanged(SecurityValidator aForm) {
        listener.onValidationChanged(aForm);
    }

    // valid when every enabled form is valid
    @Override
    public boolean isValid() {
        return (!staticIpBox.isChecked() || ipForm.isValid())
                && (proxyBox == null || !proxyBox.isChecked() || proxyForm.isValid());
    }

}
