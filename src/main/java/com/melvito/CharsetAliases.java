/*
 * Maps a charset name to the one this device should use. A Shift_JIS name on a device whose brand
 * is docomo becomes the docomo Shift_JIS variant, and any other name passes through unchanged.
 */
package com.melvito;

import android.os.Build;

/**
 * 字符集适配
 */
public final class CharsetAliases {
    private static String getBrand() {
        return Build.BRAND;
    }

    public static String resolveCharset(String charset) {
        return resolveCharsetForCarrier(charset, getBrand());
    }

    public static String resolveCharsetForCarrier(String charset, String brand) {
        // brand must not be null because equalsIgnoreCase is called on it, while charset may be
        // null.
        if (brand.equalsIgnoreCase("docomo") && isShiftJisName(charset)) {
            return "docomo-shift_jis-2007";
        }

        return charset;
    }

    private static boolean isShiftJisName(String charset) {
        // The length test is a quick filter before the name checks: "sjis" has 4 characters, and
        // "shift_jis" and "shift-jis" have 9.
        return charset != null && (charset.length() == 4 || charset.length() == 9) && (charset.equalsIgnoreCase("shift_jis") || charset.equalsIgnoreCase("shift-jis") || charset.equalsIgnoreCase("sjis"));
    }
}
