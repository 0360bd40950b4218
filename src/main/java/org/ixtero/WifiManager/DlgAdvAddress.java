/*
 * Edits the IP address settings of one access point item through an AddressController and reports
 * the outcome to AdvAddressListener as an AddressResult. Set reports the controller's settings,
 * Clear reports a null address, and Cancel dismisses. Set and Clear use their own view listeners,
 * so the dialog stays open after reporting. Set is enabled only while the controller reports valid
 * input.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import org.ixtero.WifiManager.alpha.AddressController;
import org.ixtero.WifiManager.alpha.SecurityValidator;
import org.ixtero.WifiManager.alpha.ValidationListener;

public class DlgAdvAddress extends DlgNetwork
                           implements DialogInterface.OnClickListener, View.OnClickListener,
                           ValidationListener
{
    /**
     * Pairs the item with its new address; Clear sends a null address.
     */
    public static class AddressResult {
        APList.Item item;
        AddressConfig address;
    }

    private DialogListeners.AdvAddressListener mListener;

    private AddressController mAddressController;
    /**
     * The address the item had when the dialog was opened; it seeds the controller and decides
     * whether Clear is offered.
     */
    private AddressConfig mItemAddress;

    private Button mButtonClear;
    private Button mButtonSet;

    public DlgAdvAddress(Context context, Handler handler,
                         DialogListeners.AdvAddressListener listener,
                         APList.Item item, AddressConfig addressConfig)
    {
        // The title, the handler and the code 502 are passed to DlgNetwork.
        super(context, item, R.string.advanced_options_address_title, handler, 502);
        mListener = listener;
        mItemAddress = addressConfig;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        boolean haveClear = true;

        this.setCancelable(true);

        Context context = this.getContext();
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_change), this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

        // Clear is offered only when the item has an address other than the EMPTY instance,
        // compared by identity.
        if (mItemAddress == null || mItemAddress == AddressConfig.EMPTY)
        {
            haveClear = false;
        }

        if (haveClear)
        {
            this.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.button_clear), this);
        }

        View content = this.getLayoutInflater().inflate(
            R.layout.advanced_network_address_content, null);
        this.setView(content);

        // Buttons and view must be set before the base onCreate so the alert layout includes them;
        // getButton works only after this call.
        super.onCreate(savedInstanceState);

        AddressConfig addressConfig = null;
        // The item's address is applied only when there is no saved state; after a restore, the
        // controller is built with null instead.
        if (savedInstanceState == null)
        {
            addressConfig = mItemAddress;
        }
        mAddressController = new AddressController(content, this, addressConfig);

        mButtonSet = getButton(DialogInterface.BUTTON_POSITIVE);
        mButtonSet.setOnClickListener(this);

        if (haveClear)
        {
            mButtonClear = getButton(DialogInterface.BUTTON_NEUTRAL);
            mButtonClear.setOnClickListener(this);
        }

        // Sets Set's enabled state once from the controller's current validity, before any user
        // edit.
        onValidationChanged(mAddressController);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == BUTTON_NEGATIVE)
        {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View view)
    {
        // mButtonClear stays null when Clear is not offered, so this comparison then never matches
        // a real view.
        if (mButtonClear == view)
        {
            AddressResult result = new AddressResult();
            result.item = mItem;
            result.address = null;

            mListener.OnDlgAdvAddress(this, result);
        }
        else if (mButtonSet == view)
        {
            AddressConfig addr = mAddressController.getSettings();
            // A null result leaves the dialog open and reports nothing.
            if (addr == null)
            {
                return;
            }

            AddressResult result = new AddressResult();
            result.item = mItem;
            result.address = addr;

            mListener.OnDlgAdvAddress(this, result);
        }
    }

    @Override
    public void onValidationChanged(SecurityValidator validator)
    {
        mButtonSet.setEnabled(validator.isValid());
    }
}
