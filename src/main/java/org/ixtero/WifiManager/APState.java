/*
 * Holds one snapshot of the Wi-Fi link (an int state code, network identity, signal, address and
 * link speed) and can be passed through a Parcel. fromWifiManager and refreshState call
 * initCurrentState, which maps the radio state and, only when Wi-Fi is enabled, goes on to
 * initFromDetailedState for the connection details. Codes 1–3 describe the radio, and codes 10–20
 * describe the link, as labelled in stateToString. The expected-scan SSID is set and cleared by
 * setExpectedScan and clearExpectedScan and read by matchesItem.
 */
package org.ixtero.WifiManager;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Formatter;

import java.util.Locale;

import org.ixtero.WifiManager.controller.SignalLevel;

public class APState implements Parcelable {
    public static final Parcelable.Creator<APState> CREATOR = new Parcelable.Creator<APState>() {
        public APState createFromParcel(Parcel in) {
            return new APState(in);
        }

        public APState[] newArray(int size) {
            return new APState[size];
        }
    };
    /**
     * Values above 3500 are reset to 54 in initFromDetailedState.
     */
    public int linkSpeed;
    public int state;
    public int previousState;
    public String ssid;
    public String bssid;
    /**
     * SSID recorded by setExpectedScan. matchesItem can only return true while this is non-null.
     */
    private String expectedScanSsid;
    /**
     * -200 marks "no reading"; initFromDetailedState resets it to -200 when the state becomes 10
     * or 20.
     */
    public int rssi;
    public int ipAddress;
    public int networkId;
    /**
     * Despite its name, this holds the channel number derived from the link frequency, or -1
     * before any link is read.
     */
    public int level;
    /**
     * True only when a channel was derived and the frequency is at least 4900 MHz, that is, a 5
     * GHz or higher link.
     */
    public boolean goodLink;

    public APState() {
        this.state = 1;
        this.previousState = 0;
        this.ssid = null;
        this.bssid = null;
        this.expectedScanSsid = null;
        this.rssi = -200;
        this.ipAddress = 0;
        this.networkId = -1;
        this.level = -1;
        this.goodLink = false;
    }

    public static APState fromWifiManager(WifiManager wifiManager, int bssidRssi) {
        APState apState = new APState();
        apState.initCurrentState(wifiManager, bssidRssi);
        return apState;
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        return String.format(Locale.US, "State: %s, ssid: %s, bss: %s, level: %d", stateToString(this.state), this.ssid, this.bssid, this.rssi);
    }

    /**
     * Only these four fields are written, and the Parcel constructor must read them in the same
     * order. Every other field comes back with its Java default (networkId 0, level 0, bssid
     * null), not the constructor's -1 values.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.state);
        dest.writeString(this.ssid);
        dest.writeInt(this.rssi);
        dest.writeInt(this.ipAddress);
    }

    private APState(Parcel in) {
        this.state = in.readInt();
        this.ssid = in.readString();
        this.rssi = in.readInt();
        this.ipAddress = in.readInt();
    }

    public void refreshState(WifiManager wifiManager) {
        initCurrentState(wifiManager, 0);
    }

    /**
     * A forceRssi of 0 means "use the reported RSSI". The identity fields are cleared before the
     * early return, so a disabled radio leaves no stale SSID, but rssi keeps its last value.
     */
    public void initCurrentState(WifiManager wifiManager, int forceRssi) {
        int os = wifiManager.getWifiState();
        FileLogger.logInfo("APState", "initCurrentState: getCurrentState = " + String.valueOf(os));
        switch (os) {
            case WifiManager.WIFI_STATE_DISABLING:
                this.state = 3;
                break;
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_UNKNOWN:
                this.state = 1;
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                this.state = 2;
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                this.state = 10;
                break;
            default:
                this.state = 1;
                break;
        }
        this.ssid = null;
        this.expectedScanSsid = null;
        this.bssid = null;
        this.previousState = this.state;
        if (os != WifiManager.WIFI_STATE_ENABLED) {
            return;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            initFromDetailedState(wifiInfo, WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState()), forceRssi);
        }
    }

    public void initFromWifiInfo(WifiInfo wi) {
        if (wi != null) {
            initFromDetailedState(wi, WifiInfo.getDetailedStateOf(wi.getSupplicantState()));
        }
    }

    public void initFromDetailedState(WifiInfo wi, NetworkInfo.DetailedState state) {
        initFromDetailedState(wi, state, 0);
    }

    public void initFromDetailedState(WifiInfo wi, NetworkInfo.DetailedState state, int forceRssi) {
        NetworkSource test = NetworkSource.getInstance();
        if (test != null) {
            applyTestState(test);
            return;
        }
        // forceRssi takes priority. The reported values -127 and -200 are treated as invalid and
        // only logged, so rssi keeps whatever it held before.
        int wiRssi = wi.getRssi();
        if (forceRssi != 0) {
            this.rssi = forceRssi;
        } else if (wiRssi == -127 || wiRssi == -200) {
            FileLogger.logInfo("APState", "Bad rssi value: %d", wiRssi);
        } else {
            this.rssi = wiRssi;
        }
        this.ssid = WifiUtils.unquote(wi.getSSID());
        this.bssid = wi.getBSSID();
        this.ipAddress = wi.getIpAddress();
        this.linkSpeed = wi.getLinkSpeed();
        this.networkId = wi.getNetworkId();
        int freq = SignalLevel.frequencyOf(wi);
        this.level = WifiUtils.channelFromFrequency(freq);
        FileLogger.logInfo("APState", "() initFromDetailedState: det = %s, wi = [%s], level = %d, ssid = %s, bssid = %s, addr = %s", state, wi, this.rssi, this.ssid, this.bssid, Formatter.formatIpAddress(this.ipAddress));
        if (this.linkSpeed > 0 && this.linkSpeed > 3500) {
            this.linkSpeed = 54;
        }
        this.goodLink = this.level > 0 && freq >= 4900;
        // Detailed states not listed here leave this.state unchanged.
        if (state == NetworkInfo.DetailedState.AUTHENTICATING) {
            this.state = 12;
        } else if (state == NetworkInfo.DetailedState.CONNECTING) {
            this.state = 11;
        } else if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            this.state = 14;
        } else if (state == NetworkInfo.DetailedState.CONNECTED) {
            this.state = 15;
        } else if (state == NetworkInfo.DetailedState.SUSPENDED) {
            this.state = 18;
        } else if (state == NetworkInfo.DetailedState.IDLE) {
            this.state = 19;
        } else if (state == NetworkInfo.DetailedState.SCANNING) {
            this.state = 20;
        } else if (state == NetworkInfo.DetailedState.DISCONNECTED) {
            this.state = 10;
        } else if (state == NetworkInfo.DetailedState.DISCONNECTING) {
            this.state = 17;
        } else if (state == NetworkInfo.DetailedState.FAILED) {
            this.state = 16;
        }
        // Once an address is assigned, the states 14 and 12 are promoted to 15 (connected).
        if (this.ipAddress != 0) {
            if (this.state == 14 || this.state == 12) {
                this.state = 15;
            }
        }
        // An SSID of "0x" or one starting with "<unknown" counts as no network, so the snapshot is
        // forced back to state 10 with no identity.
        if (this.ssid != null && this.ssid.equals("0x")) {
            this.state = 10;
            this.ssid = null;
            this.bssid = null;
            this.networkId = -1;
        }
        if (this.ssid != null && this.ssid.startsWith("<unknown")) {
            this.state = 10;
            this.ssid = null;
            this.bssid = null;
            this.networkId = -1;
        }
        // States 10 and 20 carry no identity or signal. This also clears what the checks above
        // set.
        if (this.state == 10 || this.state == 20) {
            this.ssid = null;
            this.bssid = null;
            this.networkId = -1;
            this.rssi = -200;
        }
    }

    public boolean matchesItem(APList.Item item) {
        // A negative networkId acts as a wildcard, so only the SSID has to match.
        return this.expectedScanSsid != null && this.expectedScanSsid.equals(item.ssid) && (this.networkId < 0 || this.networkId == item.networkId);
    }

    void setExpectedScan(int networkId, String ssid) {
        FileLogger.logInfo("APState", "setExpectedScan");
        this.expectedScanSsid = ssid;
    }

    /**
     * Returns whether a pending SSID was actually cleared, so a second call returns false.
     */
    boolean clearExpectedScan() {
        if (this.expectedScanSsid == null) {
            return false;
        }
        FileLogger.logInfo("APState", "clearExpectedScan");
        this.expectedScanSsid = null;
        return true;
    }

    public boolean hasLinkLocalAddress() {
        if (this.state != 15 || this.ipAddress == 0) {
            return false;
        }
        String addr = Formatter.formatIpAddress(this.ipAddress);
        if (addr == null) {
            return false;
        }
        return addr.startsWith("169.254.");
    }

    public boolean isConnectedState() {
        // Every code from 10 upward counts, including scanning (20) and failed (16). Only the
        // radio codes 1–3 fall below.
        return this.state >= 10;
    }

    /**
     * Overwrites the snapshot with fixed values whenever initFromDetailedState finds a
     * NetworkSource instance, so the real WifiInfo is ignored.
     */
    public void applyTestState(NetworkSource test) {
        this.state = 15;
        this.ssid = "ASUS 802ac";
        this.networkId = 1;
        this.expectedScanSsid = null;
        this.rssi = -47;
        this.ipAddress = 1677764800;
        this.linkSpeed = 54;
        this.bssid = "00:E0:18:04:05:06";
    }

    public boolean matchesListItem(APList.Item item) {
        // While authenticating (12) or in auth error (13), the match is by networkId. Otherwise
        // both SSID and BSSID must be equal, and a null on this side never matches.
        if (this.state == 12 || this.state == 13) {
            return this.networkId >= 0 && this.networkId == item.networkId;
        }
        return matchesSsidBssid(item.ssid, item.bssid);
    }

    public boolean matchesSsidBssid(String ssid, String bssid) {
        return this.ssid != null && this.ssid.equals(ssid) && this.bssid != null && this.bssid.equals(bssid);
    }

    private static String stateToString(int state) {
        switch (state) {
            case 1:
                return "WiFi disabled";
            case 2:
                return "WiFi enabling";
            case 3:
                return "WiFi disabling";
            case 10:
                return "Connected";
            case 11:
                return "Connecting";
            case 12:
                return "Authenticating";
            case 13:
                return "AuthError";
            case 14:
                return "GettingIP";
            case 15:
                return "Connected";
            case 16:
                return "ConnFailed";
            case 17:
            case 18:
            case 19:
            default:
                // Codes 17–19 and any unlisted code are shown as their number.
                return String.valueOf(state);
            case 20:
                return "Scanning";
        }
    }
}
