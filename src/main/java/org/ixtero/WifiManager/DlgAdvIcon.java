/*
 * Lets the user pick one of the NetIconButton views under the icon group as a network's icon,
 * identified by its index in layout order, and reuses DlgAdvOptions for the buttons and per-BSSID
 * handling. mIcon holds the selected index and mImageButtonCurr the checked button.
 * onCheckedChanged keeps the two in step and unchecks the previous button, which gives single,
 * radio-style selection. Set reports mIcon, Clear reports -1, and the index is carried across
 * recreation in the saved state bundle.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DlgAdvIcon extends DlgAdvOptions
                        implements DialogInterface.OnClickListener, NetIconButton.IconCheckListener
{
    private final static String SUPER_KEY = "super";
    /**
     * Bundle key under which the selected index is saved.
     */
    private final static String ICON_KEY = "icon_number";

    private DialogListeners.AdvIconListener mListener;
    /**
     * Index of the selected button in mImageButtonList; a negative stored icon falls back to 0.
     */
    private int mIcon;
    private List<NetIconButton> mImageButtonList;
    /**
     * The single checked button; addButton sets it during enumeration and onCheckedChanged moves
     * it.
     */
    private NetIconButton mImageButtonCurr;

    public DlgAdvIcon(Context context, Handler handler,
                      DialogListeners.AdvIconListener listener, APList.Item item)
    {
        super(context, item,
              R.string.advanced_options_icon_title,
              handler, 203,
              R.layout.advanced_network_icon_content);

        mListener = listener;

        mIcon = 0;
        if (mAdvItem != null && mAdvItem.icon >= 0)
        {
            mIcon = mAdvItem.icon;
        }
    }

    @Override
    protected boolean shouldHaveClear(AdvancedOptions.AdvancedItem advItem)
    {
        // A stored index of 0 or more means an icon is set; -1, which Clear sends, means none.
        return (advItem != null && advItem.icon >= 0);
    }

    @Override
    protected boolean shouldSetPerBSSID(AdvancedOptions.AdvancedItem advItem)
    {
        // Per-BSSID starts checked when a BSSID icon exists and equals the resolved one.
        return (advItem.bssidIcon >= 0 && advItem.bssidIcon == advItem.icon);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Restored before enumeration so that addButton marks the saved index as current.
            mIcon = savedInstanceState.getInt(ICON_KEY, mIcon);
        }

        mImageButtonList = new ArrayList<>();
        enumerateButtons(findViewById(R.id.net_icon_group));

        // No button matched mIcon, for example a stored index of 9 with only 6 buttons, so the
        // first button is used and the index is reset to 0. This needs at least one NetIconButton
        // in the layout.
        if (mImageButtonCurr == null)
        {
            mImageButtonCurr = mImageButtonList.get(0);
            mIcon = 0;
        }
        mImageButtonCurr.setChecked(true);

        this.initPerBSSID(savedInstanceState);
    }

    @Override
    protected void onClickedPerBSSID(AdvancedOptions.AdvancedItem advItem, boolean on)
    {
        int icontoSet = mIcon;
        int iconCheck;
        int iconUpdate;
        if (on)
        {
            iconCheck  = advItem.ssidIcon;
            iconUpdate = advItem.bssidIcon;
        }
        else
        {
            iconCheck  = advItem.bssidIcon;
            iconUpdate = advItem.ssidIcon;
        }

        // Switches only if the current pick equals the icon of the scope being left and the new
        // scope has an icon. Example: SSID icon 2, BSSID icon 5 and current 2; checking the box
        // selects 5.
        if (iconUpdate >= 0 && iconCheck == icontoSet)
        {
            // selectIcon checks the new button, and its listener then updates mIcon and unchecks
            // the old button.
            selectIcon(iconUpdate);
        }

        if (mButtonClear != null)
        {
            mButtonClear.setEnabled(iconUpdate >= 0);
        }
    }

    @Override
    protected void onClickedSet(boolean on)
    {
        mListener.OnDlgAdvIcon(this, mItem, mIcon, on);
    }

    @Override
    protected void onClickedClear(boolean on)
    {
        mListener.OnDlgAdvIcon(this, mItem, -1, on);
    }

    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle superState = super.onSaveInstanceState();

        Bundle state = super.onSaveInstanceState();
        state.putBundle(SUPER_KEY, superState);
        state.putInt(ICON_KEY, mIcon);

        return state;
    }

    @Override
    public void onCheckedChanged(NetIconButton button, boolean isChecked)
    {
        // Only a check on a different button matters; unchecks, including the one made just below,
        // are ignored, which prevents recursion.
        if (isChecked && mImageButtonCurr != button)
        {
            mImageButtonCurr.setChecked(false);
            mImageButtonCurr = button;

            final int NB_OF_ICONS = mImageButtonList.size();
            // The index is recovered from the button's list position, which follows the same
            // enumeration order that mIcon uses.
            for (int ii = 0 ; ii < NB_OF_ICONS ; ++ii)
            {
                if (mImageButtonCurr == mImageButtonList.get(ii))
                {
                    mIcon = ii;
                    break;
                }
            }
        }
    }

    private void selectIcon(int toSelect)
    {
        final int NB_OF_ICONS = mImageButtonList.size();

        // Out-of-range indices, and the index already selected, are ignored.
        if (toSelect >= 0 && toSelect < NB_OF_ICONS && mIcon != toSelect)
        {
            NetIconButton icon = mImageButtonList.get(toSelect);
            icon.setChecked(true);
        }
    }

    private void enumerateButtons(ViewGroup view)
    {
        // Depth-first walk that searches nested groups in place, so icon indices follow layout
        // order.
        final int NB_OF_CHILDREN = view.getChildCount();
        for (int ii = 0 ; ii < NB_OF_CHILDREN ; ++ii)
        {
            View child = view.getChildAt(ii);

            if (child instanceof ViewGroup)
            {
                this.enumerateButtons((ViewGroup)child);
            }
            else if (child instanceof NetIconButton)
            {
                addButton((NetIconButton)child);
            }
        }
    }

    private void addButton(NetIconButton imageButton)
    {
        // The list size before adding equals this button's index, so the button becomes current
        // when that index matches mIcon.
        if (mImageButtonList.size() == mIcon)
        {
            mImageButtonCurr = imageButton;
        }

        imageButton.setOnCheckedChangeListener(this);
        mImageButtonList.add(imageButton);
    }
}
