/*
 * Creates Android XmlPull parsers and serializers already bound to a stream and encoding, and
 * reads or writes an element's text, with integer forms built on the text helpers. readInt goes
 * through readText, so it must be called on a start tag and leaves the parser on the matching end
 * tag. closeQuietly closes a possibly null stream and ignores the IOException.
 */
package org.ixtero.WifiManager.fonts;

import android.util.Xml;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlUtils {

	public static XmlSerializer createSerializer(OutputStream stream, String encoding) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(stream, encoding);
		return serializer;
	}

	public static XmlPullParser createParser(InputStream stream, String encoding) throws XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, encoding);
		return parser;
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException x) {
				// nothing to do
			}
		}
	}

	/** On a start tag: the element's text, leaving the parser on its end tag. */
	public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		return parser.nextText();
	}

	public static int readInt(XmlPullParser parser, int def) throws IOException, XmlPullParserException {
		String text = readText(parser);
		try {
			// Trimming lets " 12 " parse to 12, while "twelve" or an empty element returns def.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException x) {
			return def;
		}
	}

	public static void writeText(XmlSerializer serializer, String text) throws IOException {
		// A null text writes nothing, so the element stays empty.
		if (text != null) {
			serializer.text(text);
		}
	}

	public static void writeInt(XmlSerializer serializer, int value) throws IOException {
		serializer.text(String.valueOf(value));
	}
}
