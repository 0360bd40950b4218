package org.ixtero.WifiManager;

/** The styleables the custom views read. */
class Attrs {

	static class Styleables {
		static final int[] WifiTheme = R.styleable.WifiTheme;
		static final int[] RegexPreference = R.styleable.RegexPreference;
	}
}
