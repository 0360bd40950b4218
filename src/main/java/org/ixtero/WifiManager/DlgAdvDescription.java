/*
 * Edits a free-text description for a network item, reusing DlgAdvOptions for the buttons and the
 * per-BSSID checkbox. The starting text comes from the resolved advanced item's description.
 * Change is enabled only while trimToNull of the text is non-null, and Clear reports null.
 * Toggling per-BSSID swaps the field between the SSID-wide and BSSID-specific descriptions, but
 * only while the field still holds the description being left.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public class DlgAdvDescription extends DlgAdvOptions
                               implements DialogInterface.OnClickListener, TextWatcher
{
    private DialogListeners.AdvDescriptionListener mListener;
    private String mDescription;
    private EditText mEditText;

    public DlgAdvDescription(Context context, Handler handler,
                             DialogListeners.AdvDescriptionListener listener, APList.Item item)
    {
        super(context, item,
              R.string.advanced_options_description_title,
              handler, 303,
              R.layout.advanced_network_description_content);
        
        mListener = listener;
        mDescription = null;
        // Empty descriptions are treated as absent, so mDescription stays null and the field
        // starts blank.
        if (mAdvItem != null && !TextUtils.isEmpty(mAdvItem.description))
        {
            mDescription = mAdvItem.description;
        }
    }

    @Override
    protected boolean shouldHaveClear(AdvancedOptions.AdvancedItem advItem)
    {
        // Clear is offered only when trimToNull of the resolved description is non-null.
        return (advItem != null && WifiUtils.trimToNull(advItem.description) != null);
    }

    @Override
    protected boolean shouldSetPerBSSID(AdvancedOptions.AdvancedItem advItem)
    {
        // Per-BSSID starts checked when the resolved description equals the BSSID-specific one,
        // meaning the BSSID value is the one in effect.
        return (advItem.bssidDescription != null &&
                advItem.bssidDescription.equals(advItem.description));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mEditText = findViewById(R.id.advanced_network_description);

        // Text is seeded only on a fresh start, so restored text is left as it is.
        if (savedInstanceState == null)
        {
            mEditText.setText(mDescription);
        }
        mEditText.addTextChangedListener(this);

        // The initial Change state follows the stored description; from then on, afterTextChanged
        // updates it on each edit.
        mButtonOK.setEnabled(WifiUtils.trimToNull(mDescription) != null);

        this.initPerBSSID(savedInstanceState);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s)
    {
        String desc = WifiUtils.trimToNull(s);
        mButtonOK.setEnabled(desc != null);
    }

    @Override
    protected void onClickedPerBSSID(AdvancedOptions.AdvancedItem advItem, boolean on)
    {
        String descToSet = WifiUtils.trimToNull(mEditText.getText()); 
        String descCheck;
        String descUpdate;
        if (on)
        {
            descCheck  = advItem.ssidDescription;
            descUpdate = advItem.bssidDescription;
        }
        else
        {
            descCheck  = advItem.bssidDescription;
            descUpdate = advItem.ssidDescription;
        }

        // The field is replaced only if it still equals the description of the scope being left
        // and the new scope has one. Example: with SSID text "Home", BSSID text "Lab" and field
        // "Home", checking the box loads "Lab"; had the user typed "Office", the field would stay
        // unchanged.
        if (descUpdate != null && WifiUtils.equalsIgnoreNull(descCheck, descToSet))
        {
            mEditText.setText(descUpdate);
        }

        // Clear follows whether the newly chosen scope has a description of its own.
        if (mButtonClear != null)
        {
            mButtonClear.setEnabled(WifiUtils.trimToNull(descUpdate) != null);
        }
    }

    @Override
    protected void onClickedSet(boolean on)
    {
        String desc = WifiUtils.trimToNull(mEditText.getText());
        // Sends the trimmed text; the checkbox state tells the listener whether it applies per
        // BSSID.
        mListener.OnDlgAdvDescription(this, mItem, desc, on);
    }

    @Override
    protected void onClickedClear(boolean on)
    {
        mListener.OnDlgAdvDescription(this, mItem, null, on);
    }
}
