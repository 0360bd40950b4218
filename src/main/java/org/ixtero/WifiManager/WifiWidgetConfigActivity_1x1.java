/*
 * Sets up configuration for the 1x1 widget: turns on the two-in-one and blue-icon options and
 * turns off large options before the base onCreate runs.
 */
package org.ixtero.WifiManager;

import android.os.Bundle;

public class WifiWidgetConfigActivity_1x1 extends WifiWidgetConfigActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        setEnable2in1Options( true );
        setEnableLargeOptions( false );
        setEnableBlueIconOptions( true );
        
        super.onCreate( savedInstanceState );
    }

    @Override
    public WidgetBase makeWidgetPrefs()
    {
        return new WifiWidget_1x1.WidgetPrefs1x1();
    }

}
