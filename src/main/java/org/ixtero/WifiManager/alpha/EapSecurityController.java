/*
 * Drives the Wi-Fi security section of a network form. It shows or hides the EAP, password and
 * error field groups for the chosen security type (0 open, 1 WEP, 2 PSK, 3 EAP) and EAP method. It
 * also fills those fields from an existing WifiConfiguration and writes them back into one.
 * setSecurityType, setEapMethod and the method spinner listener all funnel into updateVisibility,
 * which depends on a lazily created EapCompat helper; without that helper the error group is shown
 * and isValid reports false for EAP. Password edits and type changes are reported to the
 * ValidationListener so the host can re-query isValid.
 */
package org.ixtero.WifiManager.alpha;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixtero.WifiManager.EapCompat;
import org.ixtero.WifiManager.FileLogger;
import org.ixtero.WifiManager.R;
import org.ixtero.WifiManager.WifiUtils;

public class EapSecurityController implements TextWatcher, View.OnClickListener,
										  AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SecurityValidator {
	
	private View view;
	private Context context;
	/**
	 * Security kind in use: 0 open, 1 WEP, 2 PSK, 3 EAP; starts at -1 so the first setSecurityType
	 * call always counts as a change and isValid is false until then.
	 */
	private int securityType;
	/**
	 * Currently chosen EAP method name; null means the spinner has no selection, which makes
	 * updateVisibility show every EAP field.
	 */
	private String eapMethod;
	/**
	 * Created at most once by initHelper; may stay null, in which case EAP is reported invalid and
	 * the error group is shown.
	 */
	private EapCompat helper;
	/**
	 * Keeps a null result from EapCompat.create from being retried, so a missing helper stays
	 * missing for this controller's life.
	 */
	private boolean helperInitialized;
	/**
	 * Set once the certificate spinners have been filled, so updateVisibility populates them only
	 * on its first run with a helper.
	 */
	private boolean certSpinnersLoaded;
	/**
	 * True after loadFromConfig; then the password cannot be revealed, the show-password box is
	 * hidden, and an empty password is not written back on save.
	 */
	private boolean configLoaded;
	private ValidationListener callback;
	private EditText passwordField;
	private CheckBox showPasswordBox;
	private Spinner eapMethodSpinner;
	private Spinner phase2Spinner;
	/**
	 * These spinners are read only when non-null and visible; otherwise the certificate text
	 * fields below supply the aliases.
	 */
	private Spinner caCertSpinner;
	private Spinner userKeySpinner;
	private EditText caCertField;
	private EditText userCertField;
	private Button installCertButton;
	private EditText identityField;
	private EditText anonymousIdentityField;
	
	/**
	 * Every view of the EAP section, including the password group; updateVisibility walks this
	 * list to hide or show each one.
	 */
	private static final int[] eapFieldIds = {
		R.id.label_eap_method,
		R.id.spinner_eap_method,
		R.id.label_eap_phase2,
		R.id.spinner_eap_phase2,
		R.id.label_eap_ca_cert,
		R.id.edit_eap_ca_cert,
		R.id.label_eap_user_cert,
		R.id.edit_eap_user_cert,
		R.id.button_eap_install_cert,
		R.id.label_eap_identity,
		R.id.edit_eap_identity,
		R.id.label_eap_anonymous_identity,
		R.id.edit_eap_anonymous_identity,
		R.id.apaction_password_label,
		R.id.apaction_password_value,
		R.id.apaction_show_password
	};
	
	/**
	 * Views shown when no EapCompat helper is available.
	 */
	private static final int[] errorFieldIds = {
		R.id.auth_group_eap_error
	};
	
	/**
	 * Password label, field and toggle; also listed in eapFieldIds so EAP methods can hide them.
	 */
	private static final int[] passwordFieldIds = {
		R.id.apaction_password_label,
		R.id.apaction_password_value,
		R.id.apaction_show_password
	};
	
	public EapSecurityController(View view, ValidationListener callback) {
		
		this.view = view;
		this.context = view.getContext();
		this.securityType = -1;
		this.eapMethod = "PEAP";
		this.callback = callback;
		
		this.passwordField = (EditText) view.findViewById(R.id.apaction_password_value);
		// Each edit re-runs validation through onTextChanged.
		this.passwordField.addTextChangedListener(this);
		this.showPasswordBox = (CheckBox) view.findViewById(R.id.apaction_show_password);
		this.showPasswordBox.setOnCheckedChangeListener(this);
		
		this.eapMethodSpinner = (Spinner) view.findViewById(R.id.spinner_eap_method);
		this.phase2Spinner = (Spinner) view.findViewById(R.id.spinner_eap_phase2);
		this.eapMethodSpinner.setOnItemSelectedListener(this);
		
		// The method list is replaced only on API 18 and later; older releases keep the spinner's
		// existing adapter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			
			List<String> methods = new ArrayList<String>();
			methods.add("PEAP");
			methods.add("TLS");
			methods.add("TTLS");
			methods.add("PWD");
			
			// SIM and AKA are added on API 21+ only when WifiUtils reports mobile support, and AKA
			// PRIME also needs API 23, so the list holds four to seven entries.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (WifiUtils.isMobileSupported(this.context)) {
					methods.add("SIM");
					methods.add("AKA");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						methods.add("AKA PRIME");
				}
			}
			
			ArrayAdapter<String> methodAdapter =
				new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, methods);
			methodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			eapMethodSpinner.setAdapter(methodAdapter);
		}
		
		caCertField = (EditText) view.findViewById(R.id.edit_eap_ca_cert);
		userCertField = (EditText) view.findViewById(R.id.edit_eap_user_cert);
		installCertButton = (Button) view.findViewById(R.id.button_eap_install_cert);
		installCertButton.setOnClickListener(this);
		identityField = (EditText) view.findViewById(R.id.edit_eap_identity);
		anonymousIdentityField = (EditText) view.findViewById(R.id.edit_eap_anonymous_identity);
	}
	
	/**
	 * Acts only on an actual change; for EAP it makes sure the helper exists before laying out
	 * fields, for any other type it hides the EAP and error groups.
	 */
	public void setSecurityType(int securityType) {
		
		if (this.securityType != securityType) {
			
			this.securityType = securityType;
			// 3 = EAP
			if (this.securityType == 3) {
				initHelper();
				updateVisibility();
			}
			else {
				WifiUtils.setVisibleByIds(this.view, EapSecurityController.eapFieldIds, false);
				WifiUtils.setVisibleByIds(this.view, EapSecurityController.errorFieldIds, false);
				// 0 = open network, no password
				WifiUtils.setVisibleByIds(this.view, EapSecurityController.passwordFieldIds, this.securityType != 0);
			}
			
			// Notified after the fields are rearranged so the listener sees the new type when it
			// calls isValid.
			callback.onValidationChanged(this);
		}
	}
	
	/**
	 * Re-lays out fields only while EAP is the active type; otherwise the method is just
	 * remembered.
	 */
	public void setEapMethod(String eapMethod) {
		if (!WifiUtils.equalsIgnoreNull(this.eapMethod, eapMethod)) {
			this.eapMethod = eapMethod;
			if (this.securityType == 3) {
				initHelper();
				updateVisibility();
			}
		}
	}
	
	/**
	 * Branches on the current type, so setSecurityType must run first. It resets the password
	 * field to empty, masked input and hides the reveal box before reading any EAP values.
	 */
	public void loadFromConfig(WifiConfiguration config) {
		
		if (this.securityType != 0) {
			
			// The auth-type label is shown for every type except open, including -1 when no type
			// was set yet.
			TextView authTypeField = (TextView) this.view.findViewById(R.id.label_auth_type);
			authTypeField.setVisibility(View.VISIBLE);
			authTypeField.setText(WifiUtils.getAuthFeatureName(context, this.securityType));
		}
		
		this.showPasswordBox.setVisibility(View.GONE);
		this.passwordField.setText(null);
		this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		this.configLoaded = true;
		
		if (this.securityType == 3 && config != null) {
			
			initHelper();
			// Without a helper the enterprise values cannot be read, so the EAP fields keep their
			// current contents.
			if (this.helper == null)
				return;
			
			try {
				String eap = this.helper.getEnterpriseValue(config, EapCompat.EapKey.eap);
				selectSpinnerValue(this.eapMethodSpinner, eap, false);
				// Called besides selecting the entry so the fields are laid out for the loaded
				// method straight away.
				setEapMethod(eap);
				
				String phase2 = this.helper.getEnterpriseValue(config, EapCompat.EapKey.phase2);
				// The stored phase 2 value carries an auth= prefix that the spinner entries lack,
				// e.g. auth=NAME is matched as NAME; an empty value selects entry 0.
				if (phase2 != null && phase2.startsWith("auth="))
					phase2 = phase2.substring("auth=".length());
				selectSpinnerValue(this.phase2Spinner, phase2, true);
				
				String caCert = this.helper.getEnterpriseValue(config, EapCompat.EapKey.ca_cert);
				setCertField(this.caCertField, caCert, "CACERT_");
				
				String userCert = this.helper.getEnterpriseValue(config, EapCompat.EapKey.client_cert);
				setCertField(this.userCertField, userCert, "USRCERT_");
				
				String identity = this.helper.getEnterpriseValue(config, EapCompat.EapKey.identity);
				this.identityField.setText(identity);
				
				String anonymousId = this.helper.getEnterpriseValue(config, EapCompat.EapKey.anonymous_identity);
				this.anonymousIdentityField.setText(anonymousId);
				
				if (this.configLoaded)
					this.passwordField.setText(null);
				else {
					String vaultAlias = this.helper.getEnterpriseValue(config, EapCompat.EapKey.password);
					this.passwordField.setText(vaultAlias);
				}
				
			} catch (Exception ex) {
				FileLogger.logWarning("SecurityController", "Unable to initialize EAP UI", ex);
			}
		}
	}
	
	public int getSecurityType() {
		return this.securityType;
	}
	
	/**
	 * Hides all three groups on any view using this layout, without needing a controller instance.
	 */
	public static void hideFields(View view) {
		WifiUtils.setVisibleByIds(view, EapSecurityController.eapFieldIds, false);
		WifiUtils.setVisibleByIds(view, EapSecurityController.errorFieldIds, false);
		WifiUtils.setVisibleByIds(view, EapSecurityController.passwordFieldIds, false);
	}
	
	/**
	 * Disables the EAP, error and password groups on any view using this layout, leaving their
	 * visibility as it is.
	 */
	public static void disableFields(View view) {
		WifiUtils.setEnabledByIds(view, EapSecurityController.eapFieldIds, false);
		WifiUtils.setEnabledByIds(view, EapSecurityController.errorFieldIds, false);
		WifiUtils.setEnabledByIds(view, EapSecurityController.passwordFieldIds, false);
	}
	
	/**
	 * The EAP case checks only that a helper exists; the EAP field contents are not validated.
	 */
	@Override
	public boolean isValid() {
		switch (this.securityType) {
			case 0: // open
				return true;
			case 1: // WEP
			case 2: // PSK
				return this.passwordField.length() != 0;
			case 3: // EAP
				return this.helper != null;
			default:
				return false;
		}
	}
	
	public String getPassword() {
		return this.passwordField.getText().toString();
	}
	
	/**
	 * Only sets bits in the config's sets and never clears any, so the caller's config decides
	 * what else stays allowed. Returns false when EAP has no helper or a helper call throws; an
	 * unknown type writes nothing and returns true.
	 */
	public boolean saveToConfig(WifiConfiguration config) {
		
		String password;
		
		switch (this.securityType) {
			case 0: // open
				config.allowedKeyManagement.set(KeyMgmt.NONE);
				break;
				
			case 1: // WEP
				config.allowedKeyManagement.set(KeyMgmt.NONE);
				config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				// A password of 10, 26 or 58 hex digits is stored raw as a hex key; anything else
				// is quoted as text, e.g. abc becomes "abc".
				password = getPassword();
				
				if (isWepKey(password))
					config.wepKeys[0] = password;
				else
					config.wepKeys[0] = '"' + password + '"';
				config.wepTxKeyIndex = 0;
				break;
				
			case 2: // PSK
				config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				
				config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
				
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				
				password = getPassword();
				// Exactly 64 hex digits is taken as a raw PSK; any other text is quoted as a
				// passphrase.
				if (isWpaPskHex(password))
					config.preSharedKey = password;
				else
					config.preSharedKey = '"' + password + '"';
				break;
				
			case 3: // EAP
				// Uses its own helper from EapCompat.create rather than the field, so saving does
				// not depend on initHelper having run.
				EapCompat helper = EapCompat.create();
				if (helper == null)
					return false;
				
				config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
				config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
				
				try {
					String eapStr = (String) this.eapMethodSpinner.getSelectedItem();
					helper.setEnterpriseValue(config, EapCompat.EapKey.eap, eapStr);
					
					// Hidden fields are written as empty strings so values left from a loaded
					// config are cleared.
					if (this.phase2Spinner.getVisibility() == View.VISIBLE) {
						String phase2Str;
						// Entry 0 stands for no phase 2; any other entry is saved as auth= plus
						// its text.
						if (this.phase2Spinner.getSelectedItemPosition() == 0)
							phase2Str = "";
						else
							phase2Str = "auth=" + this.phase2Spinner.getSelectedItem();
						helper.setEnterpriseValue(config, EapCompat.EapKey.phase2, phase2Str);
					}
					else
						helper.setEnterpriseValue(config, EapCompat.EapKey.phase2, "");
					
					String caCert;
					if (this.caCertSpinner != null && this.caCertSpinner.getVisibility() == View.VISIBLE) {
						if (this.caCertSpinner.getSelectedItemPosition() == 0)
							caCert = "";
						else
							caCert = "keystore://CACERT_" + (String) this.caCertSpinner.getSelectedItem();
						helper.setEnterpriseValue(config, EapCompat.EapKey.ca_cert, caCert);
					}
					else if (this.caCertField != null && this.caCertField.getVisibility() == View.VISIBLE) {
						String certAlias = this.caCertField.getText().toString().trim();
						if (certAlias.length() == 0)
							caCert = "";
						else
							caCert = "keystore://CACERT_" + certAlias;
						helper.setEnterpriseValue(config, EapCompat.EapKey.ca_cert, caCert);
					}
					else
						helper.setEnterpriseValue(config, EapCompat.EapKey.ca_cert, "");
					
					// Stays null when nothing is selected or the text field holds only whitespace.
					String userCert = null;
					if (this.userKeySpinner != null && this.userKeySpinner.getVisibility() == View.VISIBLE) {
						if (this.userKeySpinner.getSelectedItemPosition() != 0)
							userCert = (String) this.userKeySpinner.getSelectedItem();
					}
					else if (this.userCertField != null && this.userCertField.getVisibility() == View.VISIBLE) {
						Editable editor = this.userCertField.getText();
						
						if (editor != null && editor.length() != 0) {
							String temp = editor.toString().trim();
							if (temp.length() != 0)
								userCert =  temp;
						}
					}
					
					if (userCert != null) {
						helper.setEnterpriseValue(config, EapCompat.EapKey.client_cert, "keystore://USRCERT_" + userCert);
						
						if (helper.hasEnterpriseValue(config, EapCompat.EapKey.private_key))
							helper.setEnterpriseValue(config, EapCompat.EapKey.private_key, "keystore://USRPKEY_" + userCert);
						else if (helper.hasEnterpriseValue(config, EapCompat.EapKey.key_id)) {
							helper.setEnterpriseValue(config, EapCompat.EapKey.key_id, "USRPKEY_" + userCert);
							helper.setEnterpriseValue(config, EapCompat.EapKey.engine, "1");
							helper.setEnterpriseValue(config, EapCompat.EapKey.engine_id, "keystore");
						}
					}
					else {
						// Without a user certificate the same key fields are emptied and the
						// engine is switched off.
						helper.setEnterpriseValue(config, EapCompat.EapKey.client_cert, "");
						
						if (helper.hasEnterpriseValue(config, EapCompat.EapKey.private_key))
							helper.setEnterpriseValue(config, EapCompat.EapKey.private_key, "");
						else if (helper.hasEnterpriseValue(config, EapCompat.EapKey.key_id)) {
							helper.setEnterpriseValue(config, EapCompat.EapKey.key_id, "");
							helper.setEnterpriseValue(config, EapCompat.EapKey.engine, "0");
							helper.setEnterpriseValue(config, EapCompat.EapKey.engine_id, "");
						}
					}
					
					// Identities are saved as typed, without trimming; hidden ones are cleared.
					if (this.identityField.getVisibility() == View.VISIBLE) {
						String identity;
						if (this.identityField.length() == 0)
							identity = "";
						else
							identity = this.identityField.getText().toString();
						helper.setEnterpriseValue(config, EapCompat.EapKey.identity, identity);
					}
					else
						helper.setEnterpriseValue(config, EapCompat.EapKey.identity, "");
					
					if (this.anonymousIdentityField.getVisibility() == View.VISIBLE) {
						String anonymousIdStr;
						if (this.anonymousIdentityField.length() == 0)
							anonymousIdStr = "";
						else
							anonymousIdStr = this.anonymousIdentityField.getText().toString();
						helper.setEnterpriseValue(config, EapCompat.EapKey.anonymous_identity, anonymousIdStr);
					}
					else
						helper.setEnterpriseValue(config,  EapCompat.EapKey.anonymous_identity, "");
					
					// After a config load an empty password is skipped so the stored one is left
					// in place; with no loaded config even an empty password is written.
					if (this.passwordField.getVisibility() == View.VISIBLE) {
						String passStr = getPassword();
						if (!TextUtils.isEmpty(passStr) || !this.configLoaded)
							helper.setEnterpriseValue(config, EapCompat.EapKey.password, passStr);
					}
					else
						helper.setEnterpriseValue(config, EapCompat.EapKey.password, "");

				} catch (Exception ex) {
					FileLogger.logWarning("SecurityController", "Unable to set enterprise fields", ex);
					return false;
				}
				break;
		}
		
		return true;
	}
	
	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Each password keystroke asks the listener to re-run validation, which matters for WEP and
	 * PSK where an empty password is invalid.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		callback.onValidationChanged(this);
	}

	/**
	 * The password can be revealed only when no config was loaded; otherwise it stays masked
	 * whatever the box says.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (this.showPasswordBox == buttonView) {
			if (isChecked && !this.configLoaded)
				this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			else
				this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}
	
	/**
	 * Opens the security settings for installing certificates; ignored when no helper exists.
	 */
	public void onClick(View v) {
		if (this.installCertButton == v && this.helper != null)
			this.helper.openSecuritySettings(context);
	}
	
	/**
	 * Refreshes the layout on every method selection, whatever the current security type, without
	 * going through setEapMethod.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (this.eapMethodSpinner == parent) {
			this.eapMethod = (String) parent.getSelectedItem();
			updateVisibility();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
		if (this.eapMethodSpinner == parent) {
			this.eapMethod = null;
			updateVisibility();
		}
	}
	
	/**
	 * Accepts only 10, 26 or 58 characters that are all hex digits in either case; null is
	 * rejected.
	 */
	private boolean isWepKey(String keyStr) {
		
		if (keyStr == null)
			return false;
		
		int keyLen = keyStr.length();
		if (keyLen != 10 && keyLen != 26 && keyLen != 58)
			return false;

		for (int i = 0; i < keyLen; i++) {
			char c = keyStr.charAt(i);
			
			if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F'))
				return false;
		}

		return true;
	}
	
	/**
	 * Accepts exactly 64 hex digits in either case; null or any other length is rejected.
	 */
	private boolean isWpaPskHex(String keyStr) {
		
		if (keyStr == null)
			return false;
		
		int keyLen = keyStr.length();
		if (keyLen != 64)
			return false;

		for (int i = 0; i < keyLen; i++) {
			char c = keyStr.charAt(i);
			
			if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F'))
				return false;
		}

		return true;
	}
	
	/**
	 * Builds an adapter whose entry 0 is the not-specified label followed by the helper's aliases
	 * for the prefix, e.g. aliases a and b give three entries; saveToConfig treats position 0 as
	 * no certificate. Needs a non-null helper.
	 */
	private void populateCertSpinner(Spinner spinner, String prefix) {
		
		if (spinner == null)
			return;
		
		String[] aliases;
		String[] spinnerEntries;
		
		String notSpecified = this.context.getString(R.string.spinner_eap_not_specified);
		aliases = this.helper.getAliases(prefix);
		
		if (aliases == null || aliases.length == 0) {
			spinnerEntries = new String[1];
			spinnerEntries[0] = notSpecified;
		}
		else {
			spinnerEntries = new String[aliases.length + 1];
			spinnerEntries[0] = notSpecified;
			
			System.arraycopy(aliases, 0, spinnerEntries, 1, aliases.length);
		}
		
		ArrayAdapter<String> certAdapter =
			new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, spinnerEntries);
		certAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(certAdapter);
	}
	
	/**
	 * With allowNull an empty value selects entry 0; otherwise an empty string is searched for.
	 * Matching is exact and case-sensitive, and when no entry matches the current selection is
	 * kept.
	 */
	private void selectSpinnerValue(Spinner spinner, String value, boolean allowNull) {
		
		if (TextUtils.isEmpty(value)) {
			if (allowNull) {
				spinner.setSelection(0, false);
				return;
			}
			else
				value = "";
		}
		
		SpinnerAdapter adapter = spinner.getAdapter();
		int count = adapter.getCount();
		
		for (int i = 0; i < count; i++) {
			
			if (value.equals(adapter.getItem(i))) {
				spinner.setSelection(i, false);
				break;
			}
		}
	}
	
	/**
	 * Null or empty clears the field; a value without the keystore prefix is shown unchanged.
	 */
	private void setCertField(EditText editor, String value, String prefix) {
		if (TextUtils.isEmpty(value))
			editor.setText(null);
		else {
			String startStr = "keystore://" + prefix;
			if (value.startsWith(startStr))
				value = value.substring(startStr.length());
			
			editor.setText(value);
		}
	}
	
	/**
	 * EapCompat.create runs only once, even if it returned null.
	 */
	private void initHelper() {
		if (!this.helperInitialized) {
			this.helperInitialized = true;
			this.helper = EapCompat.create();
		}
	}
	
	/**
	 * Without a helper the EAP and password groups are hidden and the error group shown. With one,
	 * the cert spinners are filled once, then a null method shows every EAP field and a named
	 * method hides its own set.
	 */
	private void updateVisibility() {
		
		if (this.helper != null) {
			if (!this.certSpinnersLoaded) {
				this.certSpinnersLoaded = true;
				populateCertSpinner(this.caCertSpinner, "CACERT_");
				populateCertSpinner(this.userKeySpinner, "USRPKEY_");
			}
			
			if (this.eapMethod == null)
				WifiUtils.setVisibleByIds(this.view, EapSecurityController.eapFieldIds, true);
			else {
				SparseBooleanArray visibleFields = new SparseBooleanArray();
				
				// PEAP and TTLS hide only the user-certificate label and field; TLS hides phase 2,
				// anonymous identity and the password group; PWD hides phase 2, anonymous identity
				// and both certificate fields; any other method, such as SIM or AKA, hides all of
				// these plus identity and password.
				if (this.eapMethod.equalsIgnoreCase("PEAP")) {
					visibleFields.put(R.id.label_eap_user_cert, true);
					visibleFields.put(R.id.edit_eap_user_cert, true);
				}
				else if (this.eapMethod.equalsIgnoreCase("TLS")) {
					visibleFields.put(R.id.label_eap_phase2, true);
					visibleFields.put(R.id.spinner_eap_phase2, true);
					visibleFields.put(R.id.label_eap_anonymous_identity, true);
					visibleFields.put(R.id.edit_eap_anonymous_identity, true);
					visibleFields.put(R.id.apaction_password_label, true);
					visibleFields.put(R.id.apaction_password_value, true);
					visibleFields.put(R.id.apaction_show_password, true);
				}
				else if (this.eapMethod.equalsIgnoreCase("TTLS")) {
					visibleFields.put(R.id.label_eap_user_cert, true);
					visibleFields.put(R.id.edit_eap_user_cert, true);
				}
				else if (this.eapMethod.equalsIgnoreCase("PWD")) {
					visibleFields.put(R.id.label_eap_phase2, true);
					visibleFields.put(R.id.spinner_eap_phase2, true);
					visibleFields.put(R.id.label_eap_anonymous_identity, true);
					visibleFields.put(R.id.edit_eap_anonymous_identity, true);
					visibleFields.put(R.id.label_eap_ca_cert, true);
					visibleFields.put(R.id.edit_eap_ca_cert, true);
					visibleFields.put(R.id.label_eap_user_cert, true);
					visibleFields.put(R.id.edit_eap_user_cert, true);
				}
				else {
					visibleFields.put(R.id.label_eap_phase2, true);
					visibleFields.put(R.id.spinner_eap_phase2, true);
					visibleFields.put(R.id.label_eap_anonymous_identity, true);
					visibleFields.put(R.id.edit_eap_anonymous_identity, true);
					visibleFields.put(R.id.label_eap_ca_cert, true);
					visibleFields.put(R.id.edit_eap_ca_cert, true);
					visibleFields.put(R.id.label_eap_user_cert, true);
					visibleFields.put(R.id.edit_eap_user_cert, true);
					visibleFields.put(R.id.label_eap_identity, true);
					visibleFields.put(R.id.edit_eap_identity, true);
					visibleFields.put(R.id.apaction_password_label, true);
					visibleFields.put(R.id.apaction_password_value, true);
					visibleFields.put(R.id.apaction_show_password, true);
				}
				
				// After a config load the show-password box is hidden whatever the method.
				if (this.configLoaded)
					visibleFields.put(R.id.apaction_show_password, true);

				// entries marked in the array are hidden, all others shown
				for (int viewId : eapFieldIds) {
					
					View view = this.view.findViewById(viewId);
					if (view != null) {
						
						if (visibleFields.get(viewId))
							view.setVisibility(View.GONE);
						else
							view.setVisibility(View.VISIBLE);
					}
				}
				
				// Must follow the loop, which shows the install button like any other id; it stays
				// visible only when a certificate text field is visible.
				if (this.installCertButton != null) {
					
					if ((this.caCertField != null && this.caCertField.getVisibility() == View.VISIBLE) ||
						(this.userCertField != null && this.userCertField.getVisibility() == View.VISIBLE ))
						this.installCertButton.setVisibility(View.VISIBLE);
					else
						this.installCertButton.setVisibility(View.GONE);
				}
			}
		}
		else {
			WifiUtils.setVisibleByIds(this.view, EapSecurityController.eapFieldIds, false);
			WifiUtils.setVisibleByIds(this.view, EapSecurityController.errorFieldIds, true);
			WifiUtils.setVisibleByIds(this.view, EapSecurityController.passwordFieldIds, false);
		}
	}
}
