/*
 * Builds an about dialog whose only text view shows the app name, a fixed version string, and two
 * more resource strings separated by blank lines. The single positive button just dismisses it.
 */
package org.ixtero.WifiManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * @brief A comfortable dialog used to show information about this software.
 */
public class DlgAbout extends AlertDialog
    implements DialogInterface.OnClickListener
{
    public DlgAbout(Context context)
    {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Context context = this.getContext();

        setTitle(R.string.menu_about);

        // The finished text is the app name, a space, the version and a newline, then the first
        // about string, a blank line, and the widget configuration text.
        StringBuilder message = new StringBuilder(
            context.getString(R.string.app_name));
        message.append(" ");
        message.append("1.0.1");
        message.append("\n");
        message.append(context.getString(R.string.about_1));
        message.append("\n");
        message.append("\n");
        message.append(context.getString(R.string.widget_config_about));

        setCancelable(true);

        // The layout is inflated with a null parent, so its root layout parameters are not
        // applied. The text is filled in before setView, so the content is complete when handed to
        // the dialog.
        View content = getLayoutInflater().inflate(R.layout.about_content, null);
        TextView textView = content.findViewById(R.id.about_1);
        textView.setText(message);
        setView(content);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), this);

        // Title, view and button are all set before the base onCreate, which places them into the
        // alert layout.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
