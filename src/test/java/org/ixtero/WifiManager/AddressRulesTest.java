/*
 * Tests AddressConfig's parsing and validation rules for static IPv4 settings, and which security
 * types EapSecurityController accepts as valid. Addresses must be four numeric octets, netmasks
 * convert to prefix lengths only when their one bits are contiguous, and a full address needs
 * every field but the second DNS.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.ixtero.WifiManager.alpha.EapSecurityController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressRulesTest {

    /**
     * Fills the five fields directly so each test can vary one of them.
     */
    private static AddressConfig address(String ip, String mask, String gateway, String dns1, String dns2) {
        AddressConfig config = new AddressConfig();
        config.address = ip;
        config.netmask = mask;
        config.gateway = gateway;
        config.dns1 = dns1;
        config.dns2 = dns2;
        return config;
    }

    @Test
    public void addressesParseOnlyAsNumericIpv4() {
        // Surrounding spaces are trimmed before parsing, and formatAddress gives back the dotted
        // form.
        assertEquals("10.0.0.7", AddressConfig.formatAddress(AddressConfig.parseAddress(" 10.0.0.7 ")));
        // 256 is past the 0 to 255 octet range.
        assertNull(AddressConfig.parseAddress("10.0.0.256"));
        assertNull(AddressConfig.parseAddress("10.0.0"));
        assertNull(AddressConfig.parseAddress("router.lan"));
        assertNull(AddressConfig.parseAddress(""));
        assertNull(AddressConfig.parseAddress(null));
        assertSame(AddressConfig.EMPTY, AddressConfig.orDefault(null));
    }

    @Test
    public void netmasksAndPrefixLengthsConvertBothWays() {
        assertEquals("255.255.255.0", AddressConfig.formatPrefixLength(24));
        // Twenty leading one bits are 8 + 8 + 4, so the third octet is 11110000, which is 240.
        assertEquals("255.255.240.0", AddressConfig.formatPrefixLength(20));
        assertEquals("0.0.0.0", AddressConfig.formatPrefixLength(0));
        assertEquals("255.255.255.255", AddressConfig.formatPrefixLength(32));
        assertEquals(20, address(null, "255.255.240.0", null, null, null).getPrefixLength());
        assertEquals(-1, address(null, "255.0.255.0", null, null, null).getPrefixLength());
        assertEquals("192.168.1.30/24", address("192.168.1.30", "255.255.255.0", null, null, null).describe());
    }

    @Test
    public void anAddressNeedsAllButTheSecondDns() {
        // An empty second DNS is accepted, but a present one must still parse, as the "x" case
        // shows.
        assertTrue(address("192.168.1.30", "255.255.255.0", "192.168.1.1", "8.8.8.8", "").isValid());
        assertTrue(address("192.168.1.30", "255.255.255.0", "192.168.1.1", "8.8.8.8", "1.1.1.1").isValid());
        assertFalse(address("192.168.1.30", "255.255.255.0", "192.168.1.1", "8.8.8.8", "x").isValid());
        assertFalse(address("192.168.1.30", "255.255.255.0", "192.168.1.1", null, null).isValid());
        // A bad mask fails the whole address even with every other field set.
        assertFalse(address("192.168.1.30", "255.0.255.0", "192.168.1.1", "8.8.8.8", null).isValid());
    }

    @Test
    public void securityIsValidByItsType() {
        View content = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.apaction_dialog_add, null);
        EapSecurityController controller = new EapSecurityController(content, validator -> { });
        // Type 0 is valid with no input; type 1 becomes valid once a password is entered; type 2
        // is valid with that same three-letter password.
        controller.setSecurityType(0);
        assertTrue(controller.isValid());
        controller.setSecurityType(1);
        assertFalse(controller.isValid());
        ((EditText) content.findViewById(R.id.apaction_password_value)).setText("abc");
        assertTrue(controller.isValid());
        controller.setSecurityType(2);
        assertTrue(controller.isValid());
        // No keystore on this host: EAP cannot be set up.
        controller.setSecurityType(3);
        assertFalse(controller.isValid());
    }
}
