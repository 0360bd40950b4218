/*
 * Reaches enterprise Wi-Fi (EAP) settings and the system credential store across Android versions.
 * create picks a subclass by SDK level and returns it only if initReflection finds the hidden
 * Credentials and KeyStore classes and methods; otherwise it returns null. Subclasses supply the
 * per-key reading and writing of enterprise values. This class checks the key store lock state,
 * opens security settings and asks Credentials to unlock. usesKeystoreCert combines these to tell
 * whether an EAP network's certificate fields point into the key store.
 */
package org.ixtero.WifiManager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class EapCompat {
    public enum EapKey {
        eap,
        phase2,

        identity,
        anonymous_identity,

        password,

        client_cert,
        ca_cert,

        private_key,

        key_id,
        engine,
        engine_id,
    }

    private static final EapKey[] certKeys = new EapKey[]{
        EapKey.ca_cert,
        EapKey.client_cert,
        EapKey.private_key,
    };

    /**
     * Filled by initReflection; any of these may stay null, and the methods that use them either
     * check for null or catch the resulting exception.
     */
    private Class<?> keyStoreClass;
    private Method keyStoreGetInstance;
    private Method keyStoreTest;
    private Class<?> keyStateClass;
    private Method keyStoreGetState;
    private Method keyStoreState;
    private Enum<?> unlockedState;
    private Class<?> credentialsClass;
    private Method credentialsGetInstance;
    private Method credentialsUnlock;

    public static EapCompat create() {
        EapCompat compat;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            compat = new EapCompatApi18();
        } else {
            compat = new EapCompatLegacy();
        }
        // Null when a required hidden API is missing, so every caller of create must handle null.
        return compat.initReflection() ? compat : null;
    }

    public static boolean usesKeystoreCert(WifiConfiguration config) {
        // Only WPA-EAP or 802.1X networks are examined; any other config returns false without
        // creating a compat.
        if (config != null
            && (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
            || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))) {
            EapCompat compat = create();
            if (compat != null) {
                try {
                    for (EapKey key: certKeys) {
                       if (compat.hasEnterpriseValue(config, key)) {
                            String value = compat.getEnterpriseValue(config, key);
                            if (value != null && value.startsWith("keystore://")) {
                                return true;
                            }
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        }
        return false;
    }

    public String[] getAliases(String credentialType) {
        return null;
    }

    public boolean isKeystoreUnlocked() {
        // Prefers comparing the state() enum to UNLOCKED by name string when both were found.
        // Otherwise it falls back to test(), where 1 counts as unlocked. Any exception yields
        // false.
        try {
            if (keyStoreGetInstance != null) {
                Object keyStore = keyStoreGetInstance.invoke(null);
                if (keyStoreState != null && unlockedState != null) {
                    Enum state = (Enum)keyStoreState.invoke(keyStore);
                    return state != null && unlockedState.toString().equals(state.toString());
                }
                if (keyStoreTest != null) {
                    // Unboxing cast: a null result throws, is caught below, and gives false.
                    int state = (Integer) keyStoreTest.invoke(keyStore);
                    return state == 1;
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Returns false instead of throwing when no activity handles the intent.
     */
    public boolean openSecuritySettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignore) {
            return false;
        }
    }

    public boolean unlockCredentials(Context context) {
        try {
            Object instance = credentialsGetInstance.invoke(null);
            credentialsUnlock.invoke(instance, context);
            return true;
        } catch (Exception e) {
            FileLogger.logWarning("EapCompat", "Cannot invoke security APIs", e);
            return false;
        }
    }

    protected EapCompat() {
    }

    /**
     * Credentials is required, and KeyStore is tried under two class names. For the lock state,
     * getState is tried first, then the State enum plus state(), then test(). It returns true only
     * when state() or test() was found, so isKeystoreUnlocked has at least one query to use.
     */
    protected boolean initReflection() {
        try {
            credentialsClass = Class.forName("android.security.Credentials");
            credentialsGetInstance = credentialsClass.getDeclaredMethod("getInstance");
            credentialsUnlock = credentialsClass.getDeclaredMethod("unlock", Context.class);
        } catch (Exception e) {
            FileLogger.logWarning("EapCompat", "Cannot get EAP APIs", e);
            return false;
        }
        try {
            keyStoreClass = Class.forName("android.security.KeyStore");
        } catch (Exception e) {
            // ignore
        }
        if (keyStoreClass == null) {
            try {
                keyStoreClass = Class.forName("android.security.Keystore");
            } catch (Exception e) {
                FileLogger.logWarning("EapCompat", "Cannot get EAP APIs", e);
                return false;
            }
        }
        try {
            keyStoreGetInstance = keyStoreClass.getDeclaredMethod("getInstance");
        } catch (Exception e) {
            FileLogger.logWarning("EapCompat", "Cannot get EAP APIs", e);
            return false;
        }
        try {
            keyStoreGetState = keyStoreClass.getDeclaredMethod("getState");
        } catch (Exception e) {
            // ignore
        }
        // When getState exists, this enum path is skipped, which leaves test() as the required
        // state query.
        if (keyStoreGetState == null) {
            try {
                keyStateClass = Class.forName("android.security.KeyStore$State");
                // Matched case-insensitively by name; if no constant matches, unlockedState stays
                // null and isKeystoreUnlocked falls back to test().
                for (Enum state: (Enum[])keyStateClass.getEnumConstants()) {
                    if (state.name().equalsIgnoreCase("UNLOCKED")) {
                        unlockedState = state;
                        break;
                    }
                }
                keyStoreState = keyStoreClass.getDeclaredMethod("state");
            } catch (Exception e) {
                // ignore
            }
        }
        if (keyStoreState == null) {
            try {
                keyStoreTest = keyStoreClass.getDeclaredMethod("test");
            } catch (Exception e) {
                FileLogger.logWarning("EapCompat", "Cannot get EAP APIs", e);
                return false;
            }
        }
        return true;
    }

    public abstract boolean hasEnterpriseValue(WifiConfiguration config, EapKey key);

    /**
     * Reflection exceptions propagate here; usesKeystoreCert swallows them and reports false.
     */
    public abstract String getEnterpriseValue(WifiConfiguration config, EapKey key) throws IllegalAccessException, InvocationTargetException;

    public abstract void setEnterpriseValue(WifiConfiguration config, EapKey key, String value) throws IllegalAccessException, InvocationTargetException;
}
