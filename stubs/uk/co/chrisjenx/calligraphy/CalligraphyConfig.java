/*
 * Stand-in for uk.co.chrisjenx.calligraphy.CalligraphyConfig (the Calligraphy font library), which no
 * reachable registry serves. Only the members the app calls; it keeps the default font settings and
 * applies no font.
 */
package uk.co.chrisjenx.calligraphy;

public class CalligraphyConfig {

    private static CalligraphyConfig sInstance;

    private final String mFontPath;
    private final int mAttrId;

    private CalligraphyConfig(Builder builder) {
        mFontPath = builder.fontPath;
        mAttrId = builder.attrId;
    }

    public static void initDefault(CalligraphyConfig config) {
        sInstance = config;
    }

    public static class Builder {
        private String fontPath;
        /**
         * Starts at 0 if setFontAttrId is never called, unlike Calligraphy, whose builder defaults
         * to its own fontPath attribute.
         */
        private int attrId;

        public Builder setDefaultFontPath(String defaultFontAssetPath) {
            fontPath = defaultFontAssetPath;
            return this;
        }

        public Builder setFontAttrId(int fontAssetAttrId) {
            attrId = fontAssetAttrId;
            return this;
        }

        public CalligraphyConfig build() {
            return new CalligraphyConfig(this);
        }
    }
}
