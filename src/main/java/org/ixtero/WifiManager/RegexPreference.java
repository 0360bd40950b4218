/*
 * A text preference for a multi-line exclusion filter. Each non-blank line is one regular
 * expression, and the lines are joined into a single case-insensitive alternation. While the
 * dialog is open, every edit recompiles the joined text and disables the OK button when
 * compilation throws; blank text is allowed. The summary shows the stored text with whitespace
 * collapsed, or a default summary when it is blank. compileFromPrefs builds the Pattern from the
 * stored value and yields null when that value is missing, blank or does not compile.
 */
package org.ixtero.WifiManager;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.regex.Pattern;

public class RegexPreference extends EditTextPreference implements TextWatcher {

    private String defaultSummary;

    public RegexPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, Attrs.Styleables.RegexPreference);
        // This comes from the defaultSummary attribute in XML and is null when that attribute is
        // absent.
        defaultSummary = a.getString(R.styleable.RegexPreference_defaultSummary);
        a.recycle();
    }

    /**
     * Returns null for a missing, blank or uncompilable value, so callers must handle null.
     */
    public static Pattern compileFromPrefs(SharedPreferences sp, String key) {
        return compilePattern(sp.getString(key, null));
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // The summary is refreshed on every store, including when the persisted value is first
        // loaded.
        updateSummary(text);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The summary is refreshed before the row view is built so that it reflects the current
        // text.
        updateSummary(getText());
        return super.onCreateView(parent);
    }

    /* *********************************************************************************************
     * EditText handling
     * *********************************************************************************************/

    private boolean watcherAttached;
    /**
     * The positive button of the dialog currently shown. It is captured in showDialog because
     * every showing creates a new dialog.
     */
    private Button okButton;

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The view is inflated without a parent; the EditText is inserted into regex_container
        // later.
        View content = inflater.inflate(R.layout.preference_dialog_by_regex, null);
        return content;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        Dialog dialog = getDialog();
        if (dialog != null) {
            // button1 is the id of the positive button. It must be captured before the validation
            // below can enable or disable it.
            okButton = (Button) dialog.findViewById(android.R.id.button1);
            // A restored text was checked against the earlier dialog's button, so check it again.
            afterTextChanged(getEditText().getText());
        }
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        // If the layout has no regex_container, the EditText is not added and no validation
        // watcher is attached.
        ViewGroup container = (ViewGroup) dialogView.findViewById(R.id.regex_container);
        if (container != null) {
            container.addView(editText, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            if (!watcherAttached) {
                watcherAttached = true;
                editText.addTextChangedListener(this);
                // On the first showing this check runs before okButton has been captured, which is
                // why showDialog repeats it.
                afterTextChanged(editText.getText());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String text;
        if (s != null) {
            text = s.toString().trim();
        } else {
            text = "";
        }
        boolean enabled;
        // Blank text, or text made only of blank lines, is accepted so the user can clear the
        // filter; compilePattern returns null for it.
        if (text.length() == 0) {
            enabled = true;
        } else {
            String line = joinRegexLines(text);
            if (line == null || line.length() == 0) {
                enabled = true;
            } else {
                // Compilation throws on bad syntax. For example, the line "[abc" becomes "([abc)",
                // which fails to compile and disables OK.
                try {
                    if (Pattern.compile(line, Pattern.CASE_INSENSITIVE) != null) {
                        enabled = true;
                    } else {
                        enabled = false;
                    }
                } catch (Exception e) {
                    enabled = false;
                }
            }
        }
        if (okButton != null) {
            okButton.setEnabled(enabled);
        }
    }

    /* *********************************************************************************************
     * RegExp handling
     * *********************************************************************************************/

    private void updateSummary(String text) {
        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
            if (!TextUtils.isEmpty(text)) {
                // For example, "foo\n   bar" is shown as "foo bar".
                text = text.replaceAll("\\s+", " ");
                setSummary(text);
                return;
            }
        }
        setSummary(defaultSummary);
    }

    /**
     * The trimming and joining here are the same as in afterTextChanged, so text the dialog
     * accepted compiles here as well.
     */
    private static Pattern compilePattern(String text) {
        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
            if (!TextUtils.isEmpty(text)) {
                text = joinRegexLines(text);
                if (!TextUtils.isEmpty(text)) {
                    try {
                        return Pattern.compile(text, Pattern.CASE_INSENSITIVE);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return null;
    }

    // Joins the non-empty lines into one alternation: (line1)|(line2)|...
    private static String joinRegexLines(String text) {
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
        splitter.setString(text);
        StringBuilder sb = new StringBuilder();
        // For example, " ab \n\n c " becomes "(ab)|(c)". Wrapping each line in parentheses keeps
        // an alternation inside one line, such as "a|b", within its own group. Blank lines add
        // nothing, and input with no non-blank line returns null.
        for (String s : splitter) {
            s = s.trim();
            if (s.length() == 0) continue;
            if (sb.length() == 0) {
                sb.append("(");
            } else {
                sb.append(")|(");
            }
            sb.append(s);
        }
        if (sb.length() == 0) {
            return null;
        } else {
            sb.append(")");
            return sb.toString();
        }
    }

}
