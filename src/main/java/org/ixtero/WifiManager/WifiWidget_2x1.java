/*
 * Defines the 2x1 Wi-Fi widget provider and its preferences: a labeled or unlabeled layout, a
 * theme for each style value, and a status line that shows the network name when connected.
 * getWidgetInfo returns a new preference object on each call.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.widget.RemoteViews;

public class WifiWidget_2x1 extends WifiWidgetProvider
{
    static public class WidgetPrefs2x1 extends WidgetBase
    {

        @Override
        public int getLayoutId()
        {
            return showLabel ?
                R.layout.appwidget_2x1 :
                R.layout.appwidget_nolabel_2x1;
        }


        @Override
        public WidgetResources.WidgetLayout getThemeStyle()
        {
            // Only styles 1, 2, 4 and 5 have a theme; any other value, including 3, yields null.
            switch ( style )
            {
                case 1:
                    return WidgetResources.WidgetLayout.Holo_Dark_2x1;
                case 2:
                    return WidgetResources.WidgetLayout.Holo_Light_2x1;
                case 4:
                    return WidgetResources.WidgetLayout.Material_Dark_2x1;
                case 5:
                    return WidgetResources.WidgetLayout.Material_Light_2x1;
                default:
                    return null;
            }
        }


        @Override
        public void setStatus( Context context, RemoteViews views, int statusId, int connectedFormatId, String ssid )
        {
            // A statusId of -1 blanks the status. A connected status with a known SSID shows the
            // bare SSID; otherwise the status string resource is shown, so connected with a null
            // SSID shows the plain connected text. connectedFormatId is not used at this size.
            if ( statusId == -1 )
            {
                views.setTextViewText( R.id.wifi_status, "" );
            }
            else if ( statusId == R.string.widget_connected
                && ssid != null )
            {
                views.setTextViewText( R.id.wifi_status, ssid );
            }
            else
            {
                views.setTextViewText( R.id.wifi_status, context.getString( statusId ) );
            }

        }


        @Override
        public String getActionName()
        {
            return "org.ixtero.WifiManager.ON_OFF_ACTION_2x1";
        }


        @Override
        public int getWidgetKind()
        {
            return 2;
        }

    }


    @Override
    public WidgetBase getWidgetInfo()
    {
        return new WidgetPrefs2x1();
    }
}
