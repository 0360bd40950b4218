/*
 * Supplies the 4x1 widget preference object to the base configuration activity.
 */
package org.ixtero.WifiManager;

public class WifiWidgetConfigActivity_4x1 extends WifiWidgetConfigActivity
{
    @Override
    public WidgetBase makeWidgetPrefs()
    {
        return new WifiWidget_4x1.WidgetPrefs4x1();
    }

}
