/*
 * Callback through which a form reports that its validity may have changed.
 */
package org.ixtero.WifiManager.alpha;

public interface ValidationListener {
    void onValidationChanged(SecurityValidator aValidatedForm);
}
