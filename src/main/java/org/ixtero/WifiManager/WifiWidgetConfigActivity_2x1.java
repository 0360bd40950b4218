/*
 * Supplies the 2x1 widget preference object to the base configuration activity.
 */
package org.ixtero.WifiManager;

public class WifiWidgetConfigActivity_2x1 extends WifiWidgetConfigActivity
{

    @Override
    public WidgetBase makeWidgetPrefs()
    {
        return new WifiWidget_2x1.WidgetPrefs2x1();
    }

}
