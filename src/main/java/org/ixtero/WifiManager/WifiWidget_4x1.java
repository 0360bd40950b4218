/*
 * Defines the 4x1 Wi-Fi widget provider and its preferences. Layout, theme and status text follow
 * the 3x1 rules, except that speed views are always refreshed. getWidgetInfo returns a new
 * preference object on each call.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.widget.RemoteViews;

public class WifiWidget_4x1 extends WifiWidgetProvider
{
    public static class WidgetPrefs4x1 extends WidgetBase
    {
        @Override
        public int getLayoutId()
        {
            return showLabel ?
                R.layout.appwidget_4x1 :
                R.layout.appwidget_nolabel_4x1;
        }


        @Override
        public WidgetResources.WidgetLayout getThemeStyle()
        {
            // Unmatched style values, such as 3, yield null.
            switch ( style )
            {
                case 1:
                    return WidgetResources.WidgetLayout.Holo_Dark_4x1;
                case 2:
                    return WidgetResources.WidgetLayout.Holo_Light_4x1;
                case 4:
                    return WidgetResources.WidgetLayout.Material_Dark_4x1;
                case 5:
                    return WidgetResources.WidgetLayout.Material_Light_4x1;
                default:
                    return null;
            }
        }


        @Override
        public void setStatus( Context context, RemoteViews views, int statusId, int connectedFormatId, String ssid )
        {
            // A connected format with a non-null SSID wins; otherwise statusId is shown, unless it
            // is -1, which blanks the line.
            if ( connectedFormatId != -1 && ssid != null )
            {
                views.setTextViewText( R.id.wifi_status, context.getString( connectedFormatId, ssid ) );
            }
            else if ( statusId != -1 )
            {
                views.setTextViewText( R.id.wifi_status, context.getString( statusId ) );
            }
            else
            {
                views.setTextViewText( R.id.wifi_status, "" );
            }
        }


        @Override
        public void applyStateExtras( Context context, RemoteViews views, APState state )
        {
            // No resource flag gates this, unlike the 3x1 widget.
            updateSpeedViews( context, views, state );
        }


        @Override
        public String getActionName()
        {
            return "org.ixtero.WifiManager.ON_OFF_ACTION_4x1";
        }


        @Override
        public int getWidgetKind()
        {
            // Kind 4 identifies this size; the other sizes return 1 to 3.
            return 4;
        }

    }


    @Override
    public WidgetBase getWidgetInfo()
    {
        return new WidgetPrefs4x1();
    }
}
