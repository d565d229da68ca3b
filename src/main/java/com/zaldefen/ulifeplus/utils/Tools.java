/*
 * Two static helpers: a locale check through AncConfigManager, and quote escaping for SQL string
 * literals built by hand.
 */
package com.zaldefen.ulifeplus.utils;

import android.goscam.anc.AncConfigManager;

import java.util.Locale;

public class Tools {

    /** Whether the phone's language is Chinese. */
    public static boolean isChinese() {
        return AncConfigManager.isChinese(Locale.getDefault());
    }

    /** Escapes a value for a quoted SQLite string literal: each single quote is doubled. */
    public static String sqliteEscape(String keyWord) {
        // null stays null; for example it's becomes it''s, which SQLite reads back as the original
        // text.
        return keyWord == null ? null : keyWord.replace("'", "''");
    }
}
