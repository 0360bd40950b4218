/*
 * Reads and validates a five-field static IP form: address, netmask, gateway and two DNS servers,
 * each a dotted four-octet string. The constructor finds the views, fills them from an
 * AddressConfig when one is given, and only then registers itself as text watcher, so each later
 * edit calls the ValidationListener, which can query isValid and getSettings. getSettings passes
 * each field through readField and parseAddress and builds an AddressConfig only when every field
 * passes. When the gateway or a DNS field gains focus, onFocusChange derives two suggestions from
 * the address and netmask and caches them in an adapter until either of those two fields is
 * edited.
 */
package org.ixtero.WifiManager.alpha;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import org.ixtero.WifiManager.AddressConfig;
import org.ixtero.WifiManager.IpKeyListener;
import org.ixtero.WifiManager.R;

/**
 * Controller for form that configures a static IP address, subnet, gateway, and DNS servers..
 */
public class AddressController implements TextWatcher, View.OnFocusChangeListener,
        SecurityValidator {

    /**
     * Offered as drop-down completions in the netmask field; any other typed mask is accepted as
     * long as it parses as a dotted address.
     */
    private static final String[] NETMASK_OPTIONS = new String[]{
            "255.255.255.0", "255.255.0.0", "255.0.0.0"
    };
    /**
     * Built with new String so its identity differs from any string read from a field; getSettings
     * tests it with ==, so no user text can be mistaken for this marker.
     */
    private static final String INVALID_TEXT = new String("- not valid -");

    private AutoCompleteTextView gatewayField;
    private AutoCompleteTextView dns1Field;
    private AutoCompleteTextView dns2Field;
    private EditText addressField;
    private AutoCompleteTextView netmaskField;
    private Context context;
    /**
     * Holds the gateway/DNS suggestion adapter; null means suggestions must be rebuilt the next
     * time one of those fields gains focus.
     */
    private ArrayAdapter<String> netmaskAdapter;
    private ValidationListener listener;

    public AddressController(View aRootView, ValidationListener aListener, AddressConfig address) {
        context = aRootView.getContext();
        listener = aListener;

        int configOrientation = context.getResources().getConfiguration().orientation;

        int hardKeyboardHidden = context.getResources().getConfiguration().hardKeyboardHidden;

        // The IP key listener is installed in portrait or when a hardware keyboard is exposed; in
        // landscape with no open hardware keyboard the fields keep their default input handling.
        boolean useKeyListener = configOrientation == Configuration.ORIENTATION_PORTRAIT
                || hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;

        addressField = (EditText) aRootView.findViewById(R.id.advanced_network_address);
        netmaskField = (AutoCompleteTextView) aRootView.findViewById(R.id.advanced_network_netmask);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                context, R.layout.netmask_adapter_view, NETMASK_OPTIONS);
        netmaskField.setAdapter(adapter);
        gatewayField = (AutoCompleteTextView) aRootView.findViewById(R.id.advanced_network_gateway);
        dns1Field = (AutoCompleteTextView) aRootView.findViewById(R.id.advanced_network_dns_1);
        dns2Field = (AutoCompleteTextView) aRootView.findViewById(R.id.advanced_network_dns_2);

        if (useKeyListener) {
            // in portrait mode or with a visible hard keyboard, use the IP address key listener
            IpKeyListener ipKeyListener = IpKeyListener.getInstance();
            addressField.setKeyListener(ipKeyListener);
            netmaskField.setKeyListener(ipKeyListener);
            gatewayField.setKeyListener(ipKeyListener);
            dns1Field.setKeyListener(ipKeyListener);
            dns2Field.setKeyListener(ipKeyListener);
        }

        gatewayField.setOnFocusChangeListener(this);
        dns1Field.setOnFocusChangeListener(this);
        dns2Field.setOnFocusChangeListener(this);

        // Prefilling happens before the text watchers are added, so loading a config does not fire
        // onValidationChanged; null and EMPTY both leave the fields blank.
        if (address != null && address != AddressConfig.EMPTY) {
            addressField.setText(address.address);
            netmaskField.setText(address.netmask);
            gatewayField.setText(address.gateway);
            dns1Field.setText(address.dns1);
            dns2Field.setText(address.dns2);
        }

        addressField.addTextChangedListener(this);
        netmaskField.addTextChangedListener(this);
        gatewayField.addTextChangedListener(this);
        dns1Field.addTextChangedListener(this);
        dns2Field.addTextChangedListener(this);
    }

    /**
     * Valid exactly when getSettings can build a config, so validity and the returned settings
     * follow the same rules.
     */
    public boolean isValid() {
        return getSettings() != null;
    }

    /**
     * Returns null at the first field that fails; address, netmask, gateway and DNS 1 must hold a
     * valid address, while an empty DNS 2 is accepted and stored as null.
     */
    public AddressConfig getSettings() {
        String address = readField(addressField, true);
        if (address == INVALID_TEXT) {
            return null;
        }
        String subnet = readField(netmaskField, true);
        if (subnet == INVALID_TEXT) {
            return null;
        }
        String gateway = readField(gatewayField, true);
        if (gateway == INVALID_TEXT) {
            return null;
        }
        String dns1 = readField(dns1Field, true);
        if (dns1 == INVALID_TEXT) {
            return null;
        }
        String dns2 = readField(dns2Field, false);
        if (dns2 == INVALID_TEXT) {
            return null;
        }

        AddressConfig rsltObj = new AddressConfig();
        rsltObj.address = address;
        rsltObj.netmask = subnet;
        rsltObj.gateway = gateway;
        rsltObj.dns1 = dns1;
        rsltObj.dns2 = dns2;

        return rsltObj;
    }

    // factors the address/subnet together to suggest gateway and DNS addresses when fields first focused
    @Override
    public void onFocusChange(View aView, boolean focusGained) {
        // Suggestions are built once per address/netmask pair: a non-null netmaskAdapter means
        // they are current, and afterTextChanged clears it when either source field changes.
        if (focusGained && netmaskAdapter == null && (aView == gatewayField || aView == dns1Field || aView == dns2Field)) {
            String addressStr = addressField.getText().toString().trim();
            String gatewayStr = netmaskField.getText().toString().trim();

            int[] address = parseAddress(addressStr);
            int[] subnet = parseAddress(gatewayStr);

            // Without a complete address and mask there is nothing to derive, so no adapter is set
            // and the next focus tries again.
            if ((address == null) || (subnet == null)) {
                return;
            }

            String[] dnsSuggestions = new String[2];

            // The first default is the subnet ANDed with the address, lowest bit set
            int[] suggestion = new int[]{
                    (address[0] & subnet[0]),
                    (address[1] & subnet[1]),
                    (address[2] & subnet[2]),
                    (address[3] & subnet[3])
            };
            suggestion[3] |= 1;
            dnsSuggestions[0] = formatAddress(suggestion);

            // The next default is the broadcast address with its lowest bit cleared
            suggestion[0] = (~subnet[0] | (address[0] & subnet[0])) & 0xFF;
            suggestion[1] = (~subnet[1] | (address[1] & subnet[1])) & 0xFF;
            suggestion[2] = (~subnet[2] | (address[2] & subnet[2])) & 0xFF;
            suggestion[3] = (~subnet[3] | (address[3] & subnet[3])) & 0xFE;
            dnsSuggestions[1] = formatAddress(suggestion);

            netmaskAdapter
                    = new ArrayAdapter<String>(context, R.layout.netmask_adapter_view,
                    dnsSuggestions);
            // One adapter is shared by all three fields, so each offers the same two suggestions.
            gatewayField.setAdapter(netmaskAdapter);
            dns1Field.setAdapter(netmaskAdapter);
            dns2Field.setAdapter(netmaskAdapter);
        }
    }

    // used by form change listeners to force revalidation on each keystroke
    @Override
    public void afterTextChanged(Editable s) {
        // Fires on each edit of any of the five fields, so the listener can re-query isValid.
        listener.onValidationChanged(this);

        // The Editable identity tells which field changed; only address or netmask edits
        // invalidate the cached suggestions, since gateway and DNS text does not feed into them.
        if (s == addressField.getText() || s == netmaskField.getText()) {
            netmaskAdapter = null;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // not needed
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // not needed
    }

    /**
     * Returns the trimmed text when it parses as an address, null when an optional field is empty,
     * and INVALID_TEXT otherwise. A field holding only spaces counts as non-empty, trims to an
     * empty string and fails parsing, so it is invalid even when optional.
     */
    private String readField(EditText aField, boolean aIsMandatory) {
        String rsltStr = null;
        // An empty field starts out valid only when optional, which lets the null result through.
        boolean addrIsValid = !aIsMandatory;

        Editable edit = aField.getText();
        if (edit != null && edit.length() != 0) {
            rsltStr = edit.toString().trim();
            addrIsValid = parseAddress(rsltStr) != null;
        }

        if (addrIsValid) {
            return rsltStr;
        } else {
            return INVALID_TEXT;
        }
    }

    private int[] parseAddress(String aStr) {
        // The splitter reports no empty segment after a final dot, so a trailing dot is rejected
        // here; otherwise "10.0.0.1." would parse as four octets.
        if (aStr.length() == 0 || aStr.endsWith(".")) {
            return null;
        }

        int[] addrBytes = new int[4];
        int count = 0;
        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('.');
        splitter.setString(aStr);
        for (String item : splitter) {
            try {
                int n = Integer.parseInt(item);
                // Each part must be a decimal from 0 to 255; a fifth part, an out-of-range value
                // or a non-number, including the empty segment in "1..2.3", resets count so the
                // result is null.
                if (count < 4 && n >= 0 && n <= 255) {

                    addrBytes[count++] = n;
                } else {
                    count = 0;
                    break;
                }
            } catch (NumberFormatException nfex) {
                count = 0;
                break;
            }
        }
        // Exactly four accepted parts are required, so "10.0.0" yields null.
        return count == 4 ? addrBytes : null;
    }

    private String formatAddress(int[] addr) {
        return String.format("%d.%d.%d.%d", addr[0], addr[1], addr[2], addr[3]);
    }

}
