/*
 * Supplies the 3x1 widget preference object to the base configuration activity.
 */
package org.ixtero.WifiManager;

public class WifiWidgetConfigActivity_3x1 extends WifiWidgetConfigActivity
{

    @Override
    public WidgetBase makeWidgetPrefs()
    {
        return new WifiWidget_3x1.WidgetPrefs3x1();
    }

}
