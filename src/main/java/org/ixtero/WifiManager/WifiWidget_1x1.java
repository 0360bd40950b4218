/*
 * Defines the 1x1 Wi-Fi widget provider and its preference type, which picks a layout from the
 * showLabel and twoInOne flags and a theme from the numeric style. Unlike the wider widgets it
 * writes no status text and reports no signal. Style 3 is handled by swapping in a blue icon
 * rather than by a theme. getWidgetInfo hands the provider a new preference object on each call.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.widget.RemoteViews;

public class WifiWidget_1x1 extends WifiWidgetProvider
{
    static public class WidgetPrefs1x1 extends WidgetBase
    {

        @Override
        public int getLayoutId()
        {
            // Four layouts are possible, and twoInOne and showLabel each halve the choice; for
            // example, twoInOne with no label gives appwidget_nolabel_1x1_2in1.
            if ( twoInOne )
            {
                return showLabel ?
                    R.layout.appwidget_1x1_2in1 :
                    R.layout.appwidget_nolabel_1x1_2in1;
            }
            else
            {
                return showLabel ?
                    R.layout.appwidget_1x1 :
                    R.layout.appwidget_nolabel_1x1;
            }
        }


        @Override
        public WidgetResources.WidgetLayout getThemeStyle()
        {
            // Styles 1, 2, 4 and 5 map to a Holo or Material theme in a 2-in-1 or plain variant; 3
            // and any other value give null.
            switch ( style )
            {
                case 1:
                    return twoInOne ?
                        WidgetResources.WidgetLayout.Holo_Dark_1x1_2in1 :
                        WidgetResources.WidgetLayout.Holo_Dark_1x1;
                case 2:
                    return twoInOne ?
                        WidgetResources.WidgetLayout.Holo_Light_1x1_2in1 :
                        WidgetResources.WidgetLayout.Holo_Light_1x1;
                case 4:
                    return twoInOne ?
                        WidgetResources.WidgetLayout.Material_Dark_1x1_2in1 :
                        WidgetResources.WidgetLayout.Material_Dark_1x1;
                case 5:
                    return twoInOne ?
                        WidgetResources.WidgetLayout.Material_Light_1x1_2in1 :
                        WidgetResources.WidgetLayout.Material_Light_1x1;
                default:
                    return null;
            }
        }


        @Override
        public void applyExtras( Context context, RemoteViews views )
        {
            // Style 3 has no theme entry, so its look comes from replacing the icon drawable here.
            if ( style == 3 )
            {
                views.setImageViewResource( R.id.wifi_icon, R.drawable.blue_wifi_icon_selector );
            }
        }


        @Override
        public void setStatus( Context context, RemoteViews views, int statusId, int connectedFormatId, String ssid )
        {
            // Do nothing
        }

        @Override
        public String getActionName()
        {
            return "org.ixtero.WifiManager.ON_OFF_ACTION_1x1";
        }

        @Override
        public int getWidgetKind()
        {
            return 1;
        }

        @Override
        public boolean showsSignal()
        {
            return false;
        }

    }

    @Override
    public WidgetBase getWidgetInfo()
    {
        return new WidgetPrefs1x1();
    }
}
