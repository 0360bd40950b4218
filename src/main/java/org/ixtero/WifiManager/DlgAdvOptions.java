/*
 * Base class for advanced-option dialogs on a network item. It resolves the item's stored
 * AdvancedItem by SSID and BSSID, builds Change, Cancel and an optional Clear button around a
 * subclass layout, and shows a per-BSSID checkbox only when the item has a BSSID. Button presses
 * become onClickedSet or onClickedClear with the checkbox state, and checkbox toggles become
 * onClickedPerBSSID. Subclasses call super.onCreate first, then initPerBSSID once their own views
 * are filled.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public abstract class DlgAdvOptions extends DlgNetwork
                                    implements DialogInterface.OnClickListener,
                                               CompoundButton.OnCheckedChangeListener
{
    protected CheckBox mCheckPerBSSID;
    protected Button mButtonOK;
    protected Button mButtonClear;
    /**
     * Fixed in the constructor, so the Clear button's presence is decided before any view exists.
     */
    protected boolean mHaveClear;
    /**
     * Resolved once per dialog; when it is null, neither initPerBSSID nor onCheckedChanged calls
     * the per-BSSID hooks.
     */
    protected AdvancedOptions.AdvancedItem mAdvItem;

    private int mLayoutResId;

    DlgAdvOptions(Context context, APList.Item item, int title,
                  Handler handler, int handlerCode,
                  int layoutResId)
    {
        super(context, item, title, handler, handlerCode);

        mAdvItem = AdvancedOptions.getInstance(context).resolveOption(item.ssid, item.bssid);

        mLayoutResId = layoutResId;

        // Runs inside the base constructor, before the subclass's fields and constructor body are
        // set, so implementations must rely only on their argument.
        mHaveClear = shouldHaveClear(mAdvItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        this.setCancelable(true);

        Context context = this.getContext();
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_change), this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

        if (mHaveClear)
        {
            this.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.button_clear), this);
        }

        View content = this.getLayoutInflater().inflate(mLayoutResId, null);
        this.setView(content);

        mCheckPerBSSID = content.findViewById(R.id.advanced_options_per_bssid);
        // Without a BSSID the checkbox is hidden, and onClick then reports perBSSID as false
        // whatever its checked state.
        if (this.mItem.bssid != null)
        {
            mCheckPerBSSID.setVisibility(View.VISIBLE);
            mCheckPerBSSID.setOnCheckedChangeListener(this);
            mCheckPerBSSID.setText(context.getString(R.string.advanced_options_per_bssid, mItem.ssid));
        }
        else
        {
            mCheckPerBSSID.setVisibility(View.GONE);
        }

        // Must follow setButton and setView; the getButton calls below work only after it.
        super.onCreate(savedInstanceState);

        mButtonOK = this.getButton(DialogInterface.BUTTON_POSITIVE);
        if (mHaveClear)
        {
            mButtonClear = this.getButton(DialogInterface.BUTTON_NEUTRAL);
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        boolean perBSSID = false;
        // Per-BSSID is true only when the box is both visible and checked.
        if (mCheckPerBSSID.getVisibility() == View.VISIBLE && mCheckPerBSSID.isChecked())
        {
            perBSSID = true;
        }

        if (which == BUTTON_NEUTRAL)
        {
            this.onClickedClear(perBSSID);
        }
        else if (which == BUTTON_POSITIVE)
        {
            this.onClickedSet(perBSSID);
        }
        else
        {
            // Negative, or any other button, calls cancel rather than dismiss, so any cancel
            // listener also fires.
            this.cancel();
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        // Toggles are ignored when nothing is stored for the item.
        if (mCheckPerBSSID == button && mAdvItem != null)
        {
            this.onClickedPerBSSID(mAdvItem, isChecked);
        }
    }

    protected void initPerBSSID(Bundle savedInstanceState)
    {
        // Runs only on a fresh start, so a restored checkbox keeps its state. If setChecked
        // changes the value, it also fires onCheckedChanged and therefore onClickedPerBSSID.
        if (savedInstanceState == null && mAdvItem != null)
        {
            mCheckPerBSSID.setChecked(this.shouldSetPerBSSID(mAdvItem));
        }
    }

    protected abstract boolean shouldHaveClear(AdvancedOptions.AdvancedItem advItem);
    protected abstract boolean shouldSetPerBSSID(AdvancedOptions.AdvancedItem advItem);
    protected abstract void onClickedPerBSSID(AdvancedOptions.AdvancedItem advItem, boolean on);
    protected abstract void onClickedSet(boolean perBSSID);
    protected abstract void onClickedClear(boolean perBSSID);
}
