/*
 * Builds a spinner's list of widget style names together with a parallel array of integer style
 * codes, and maps adapter positions back to those codes. setStyleMode must run before getValueAt,
 * isPurchasePromoItem or getSelectedValue, because those read mValueList, which stays null until
 * then.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;

public class StyleSpinner extends Spinner {
	/**
	 * Capacity of the scratch arrays, which Arrays.copyOf later trims. At most five entries are
	 * ever filled.
	 */
	private static final int MAX_ENTRIES = 20;
	
	/**
	 * Style codes indexed by adapter position, in the same order as the item strings.
	 */
	private int[] mValueList;
	
	public StyleSpinner(Context context) {
		this(context, null);
	}

	public StyleSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The blue legacy entry appears only when hasLegacy is also true. Example: with legacy on,
	 * material off and blue off, the codes are 0, 1, 2 and 1000 (the promo entry), so i ends at 4.
	 */
	public void setStyleMode(boolean hasLegacy, boolean hasMaterial, boolean hasLegacyBlue) {
		String[] items = new String[MAX_ENTRIES];
		int[] values = new int[MAX_ENTRIES];
		
		Context context = getContext();
		Resources res = getResources();
		int i = 0;
		
		if (hasLegacy) {
			items[i] = res.getString(R.string.style_legacy);
			values[i] = 0;
			i++;
			
			if (hasLegacyBlue) {
				items[i] = res.getString(R.string.style_legacy_blue);
				values[i] = 3;
				i++;
			}
		}
		
		items[i] = res.getString(R.string.style_holo_dark);
		values[i] = 1;
		i++;
		
		items[i] = res.getString(R.string.style_holo_light);
		values[i] = 2;
		i++;
		
		if (hasMaterial) {
			items[i] = res.getString(R.string.style_material_dark);
			values[i] = 4;
			i++;
			
			items[i] = res.getString(R.string.style_material_light);
			values[i] = 5;
			i++;
		}
		else {
			// Promo entry, values above 100 mark purchase items
			items[i] = res.getString(R.string.style_enable_more);
			values[i] = 1000;
			i++;
		}
		
		// Drops the unused tail so that the adapter and mValueList both hold exactly i entries.
		items = Arrays.copyOf(items, i);
		values = Arrays.copyOf(values, i);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		setAdapter(adapter);
		mValueList = values;
	}
	
	/**
	 * Any position outside the list gives -1 rather than throwing.
	 */
	public int getValueAt(int item) {
		if (item < 0 || item >= mValueList.length) {
			return -1;
		}
		return mValueList[item];
	}

	public boolean isPurchasePromoItem(int item) {
		// A position counts as the promo entry only if it is the last one and its code exceeds
		// 100, as the 1000 entry does.
		return item == mValueList.length - 1 && mValueList[item] > 100;
	}
	
	public int getSelectedValue() {
		return getSelectedValue(-1);
	}
	
	/**
	 * Falls back to def when there is no selection, since getSelectedItemPosition then returns a
	 * negative value.
	 */
	private int getSelectedValue(int def) {
		int item = super.getSelectedItemPosition();
		if (item < 0 || item >= mValueList.length) {
			return def;
		}
		return mValueList[item];
	}
}
