/*
 * Reads a proxy host, port and optional exclusion list from three text fields and validates them.
 * The constructor may prefill the fields from a ProxyConfig before registering itself as watcher,
 * so only later edits report to the ValidationListener. isValid and getSettings share one rule
 * set: getSettings returns null whenever the host is blank or the port is outside 1 to 65535.
 */
package org.ixtero.WifiManager.alpha;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import org.ixtero.WifiManager.ProxyConfig;
import org.ixtero.WifiManager.R;

/**
 * Controller for form that configures a proxy server, port, and exclusion list.
 */
public class ProxyConfigController implements TextWatcher, SecurityValidator {

    private EditText serverField;
    private EditText portField;
    private EditText excludeField;
    private ValidationListener listener;

    public ProxyConfigController(View aRootView, ValidationListener aListener, ProxyConfig proxy) {
        listener = aListener;

        serverField = (EditText) aRootView.findViewById(R.id.advanced_proxy_server);
        portField = (EditText) aRootView.findViewById(R.id.advanced_proxy_port);
        excludeField = (EditText) aRootView.findViewById(R.id.advanced_proxy_exclude);

        if (proxy != null && proxy != ProxyConfig.EMPTY) {
            serverField.setText(proxy.host);
            // The port is written as decimal text, so a prefilled config with port 0 shows "0" and
            // fails validation until changed.
            portField.setText(String.valueOf(proxy.port));
            excludeField.setText(proxy.exclusions);
        }

        serverField.addTextChangedListener(this);
        portField.addTextChangedListener(this);
        excludeField.addTextChangedListener(this);
    }

    @Override
    public boolean isValid() {
        return getSettings() != null;
    }

    public ProxyConfig getSettings() {
        ProxyConfig result = new ProxyConfig();

        // A blank or whitespace-only host makes the whole form invalid.
        result.host = readField(serverField);
        if(result.host == null) {
            return null;
        }

        // For example "8080" gives a valid port, while "70000" parses but fails the range check.
        String portStr = readField(portField);
        if (portStr != null) {
            try {
                result.port = Integer.parseInt(portStr);
            } catch (NumberFormatException nfex) {
                // an unparsable port leaves the value at 0, which is rejected below
            }
        }
        // A port outside 1-65535 is rejected; an empty port field also leaves 0.
        if (result.port <= 0 || result.port > 65535) {
            return null;
        }

        // Exclusion list is optional; empty text leaves exclusions null.
        result.exclusions = readField(excludeField);
        return result;
    }

    /**
     * Trims the text and maps empty or whitespace-only input to null, so callers test a single
     * value for absence.
     */
    private String readField(EditText aField) {
        String rsltStr = null;

        Editable edit = aField.getText();
        if (edit != null && edit.length() != 0) {
            rsltStr = edit.toString().trim();
            if (rsltStr.length() == 0) {
                rsltStr = null;
            }
        }

        return rsltStr;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reports every edit, including to the optional exclusion field, passing this form so the
        // listener can query it.
        listener.onValidationChanged(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // not needed
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // not needed
    }

}
