package com.zf.modules.device;

import java.util.Locale;

/**
 * Facts about the device for the engine and the Java helpers.
 */
public class ZSystemInfo {
	/**
	 * The two-letter language code of the device locale, as the game's texts are keyed: "br" for
	 * Portuguese, "he" for Hebrew (also where the platform still says "iw").
	 */
	public static String getLocaleStatic() {
		String lang = Locale.getDefault().toLanguageTag().split("-")[0];
		return lang.equals("pt") ? "br" : lang;
	}
}
