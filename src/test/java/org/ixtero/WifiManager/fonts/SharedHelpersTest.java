/*
 * Checks two shared helpers: CacheWarmer's lookup of a vendor name from a BSSID prefix, and
 * XmlUtils' writing and reading of text and integers through an in-memory XML document. Each test
 * reads back what the other side of the helper produced, in the same element order.
 */
package org.ixtero.WifiManager.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    @Test
    public void vendorLookupByBssidPrefix() {
        Context context = RuntimeEnvironment.getApplication();
        // The vendor table is preloaded before the instance is fetched and queried.
        CacheWarmer.preload(context);
        CacheWarmer vendors = CacheWarmer.getInstance(context);
        assertEquals("Cisco", vendors.lookup("00:00:0C:12:34:56"));
        // Dashes and lower case match the same entry as colons and upper case do.
        assertEquals("Cisco", vendors.lookup("00-00-0c-12-34-56"));
        assertNull(vendors.lookup("02:00:00:00:00:01"));
        // A BSSID that is cut short, one with non-hex characters, and null all give null rather
        // than an exception.
        assertNull(vendors.lookup("00:00:0C:12"));
        assertNull(vendors.lookup("zz:00:0C:12:34:56"));
        assertNull(vendors.lookup(null));
    }

    @Test
    public void xmlRoundTripsTextAndInts() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer serializer = XmlUtils.createSerializer(out, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "Entry");
        serializer.startTag(null, "Name");
        // The accented letter, the angle brackets and the ampersand must come back unchanged after
        // writing and reading.
        XmlUtils.writeText(serializer, "Caf\u00e9 <5G> & co");
        serializer.endTag(null, "Name");
        serializer.startTag(null, "Level");
        XmlUtils.writeInt(serializer, -65);
        serializer.endTag(null, "Level");
        serializer.startTag(null, "Bad");
        XmlUtils.writeText(serializer, "x");
        serializer.endTag(null, "Bad");
        serializer.endTag(null, "Entry");
        serializer.endDocument();
        // Closing a ByteArrayOutputStream keeps its bytes, so toByteArray still returns them
        // below.
        XmlUtils.closeQuietly(out);

        XmlPullParser parser = XmlUtils.createParser(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
        parser.nextTag();
        parser.nextTag();
        assertEquals("Caf\u00e9 <5G> & co", XmlUtils.readText(parser));
        // readText leaves the parser on the Name end tag, so the next nextTag reaches the Level
        // start tag.
        assertEquals("Name", parser.getName());
        parser.nextTag();
        assertEquals(-65, XmlUtils.readInt(parser, 0));
        parser.nextTag();
        // Bad holds x, which is not an integer, so the default 7 is returned.
        assertEquals(7, XmlUtils.readInt(parser, 7));
        // closeQuietly accepts null without throwing.
        XmlUtils.closeQuietly(null);
    }
}
