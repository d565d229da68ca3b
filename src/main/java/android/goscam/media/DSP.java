/*
 * Bridges Java to a native audio signal processor through static native methods. One pair switches
 * processing on and off and reports its state. Another pair copies all settings at once between
 * native code and a Configs object. Configs holds one public field per setting, each starting at
 * FLAG_UNUSED, and getValue/setValue reach those fields through E_CONFIG so callers can loop over
 * settings generically. E_CONFIG lists each setting with a display label, a numeric index built
 * from the IDX_ constants, and flags telling a UI whether to show it as an on/off switch and
 * whether it can be written.
 */
package android.goscam.media;

import android.app.Application;

/**
 * Digital signal processor
 */
public class DSP {

    /**
     * marks a config value that is not set
     */
    public static final int FLAG_UNUSED = -2015;

    public static final String DISABLED = "OFF";

    public static native void checkValidApp(Application app);

    /**
     * turn on/off digital signal processor
     *
     * @param b
     *            1 to turn on or 0 to turn off
     */
    public static native void nativeDspCtrl(int b);

    /**
     * @return 1 on or 0 off
     */
    public static native int nativeDspState();

    /**
     * get digital signal processor attributes
     *
     * @see {@link Configs}
     */
    public static native void nativeDspGet(Configs cfg);

    /**
     * set digital signal processor attribute
     *
     * @see {@link Configs}
     */
    public static native void nativeDspSet(Configs cfg);

    /**
     * Deprecated accessors that address one setting by an int index and a single value, rather
     * than passing a whole Configs object.
     */
    @Deprecated
    public static native int nativeSetInt(int index, int val);

    @Deprecated
    public static native int nativeGetInt(int index);

    @Deprecated
    public static native float nativeSetFloat(int index, float val);

    @Deprecated
    public static native float nativeGetFloat(int index);

    /**
     * Snapshot of the settings passed whole to nativeDspGet and nativeDspSet. A field left at
     * FLAG_UNUSED marks a setting that is not set. Float fields start at -2015.0, which still
     * matches the flag once cast to int.
     */
    public static final class Configs {
        public int agc = FLAG_UNUSED;
        public int agcDecrement = FLAG_UNUSED;
        public int agcGain = FLAG_UNUSED;
        public int agcIncrement = FLAG_UNUSED;
        public float agcLevel = FLAG_UNUSED;
        public int agcLoudness = FLAG_UNUSED;
        public int agcMaxGain = FLAG_UNUSED;
        public int agcTarget = FLAG_UNUSED;
        public int denoise = FLAG_UNUSED;
        public int dereverb = FLAG_UNUSED;
        public float dereverbDecay = FLAG_UNUSED;
        public float dereverbLevel = FLAG_UNUSED;
        public int echoSuppress = FLAG_UNUSED;
        public int echoSuppressActive = FLAG_UNUSED;
        public int noisePsdSize = FLAG_UNUSED;
        /**
         * These arrays stay null here and have no E_CONFIG entry, so getValue and setValue never
         * touch them. Only noisePsdSize and psdSize are reachable through the enum.
         */
        public int[] noisePsd;
        public int noiseSuppress = FLAG_UNUSED;
        public int prob = FLAG_UNUSED;
        public int probContinue = FLAG_UNUSED;
        public int probStart = FLAG_UNUSED;
        public int psdSize = FLAG_UNUSED;
        public int[] psd;
        public int vad = FLAG_UNUSED;

        /**
         * Returns the field named by e widened to float, so int settings come back exact for
         * magnitudes up to 2^24. Every constant has a case, so the default branch is not reached
         * for a non-null e. A null e makes the enum switch throw NullPointerException.
         */
        public float getValue(E_CONFIG e) {
            switch (e) {
            case agc:
                return agc;
            case agcDecrement:
                return agcDecrement;
            case agcGain:
                return agcGain;
            case agcIncrement:
                return agcIncrement;
            case agcLevel:
                return agcLevel;
            case agcLoudness:
                return agcLoudness;
            case agcMaxGain:
                return agcMaxGain;
            case agcTarget:
                return agcTarget;
            case denoise:
                return denoise;
            case dereverb:
                return dereverb;
            case dereverbDecay:
                return dereverbDecay;
            case dereverbLevel:
                return dereverbLevel;
            case echoSuppress:
                return echoSuppress;
            case echoSuppressActive:
                return echoSuppressActive;
            case noisePsdSize:
                return noisePsdSize;
            case noiseSuppress:
                return noiseSuppress;
            case prob:
                return prob;
            case probContinue:
                return probContinue;
            case probStart:
                return probStart;
            case psdSize:
                return psdSize;
            case vad:
                return vad;
            default:
                return FLAG_UNUSED;
            }
        }

        /**
         * Stores val into the field for e after an (int) cast that truncates toward zero, so 2.9
         * becomes 2 and -0.5 becomes 0. This also applies to the float fields agcLevel,
         * dereverbDecay and dereverbLevel, which end up holding whole numbers. Only this object
         * changes; nativeDspSet must be called to hand the values to native code.
         */
        public void setValue(E_CONFIG e, float val) {
            switch (e) {
            case agc:
                agc = (int) val;
                break;
            case agcDecrement:
                agcDecrement = (int) val;
                break;
            case agcGain:
                agcGain = (int) val;
                break;
            case agcIncrement:
                agcIncrement = (int) val;
                break;
            case agcLevel:
                agcLevel = (int) val;
                break;
            case agcLoudness:
                agcLoudness = (int) val;
                break;
            case agcMaxGain:
                agcMaxGain = (int) val;
                break;
            case agcTarget:
                agcTarget = (int) val;
                break;
            case denoise:
                denoise = (int) val;
                break;
            case dereverb:
                dereverb = (int) val;
                break;
            case dereverbDecay:
                dereverbDecay = (int) val;
                break;
            case dereverbLevel:
                dereverbLevel = (int) val;
                break;
            case echoSuppress:
                echoSuppress = (int) val;
                break;
            case echoSuppressActive:
                echoSuppressActive = (int) val;
                break;
            case noisePsdSize:
                noisePsdSize = (int) val;
                break;
            case noiseSuppress:
                noiseSuppress = (int) val;
                break;
            case prob:
                prob = (int) val;
                break;
            case probContinue:
                probContinue = (int) val;
                break;
            case probStart:
                probStart = (int) val;
                break;
            case psdSize:
                psdSize = (int) val;
                break;
            case vad:
                vad = (int) val;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Each index is one more than the previous, giving 0 for VAD up to 20 for PROB_START.
     * AGC_INCREMENT is 3 and AGC_DECREMENT is 4.
     */
    private static final int IDX_VAD = 0;
    private static final int IDX_DENOISE = IDX_VAD + 1;
    private static final int IDX_AGC = IDX_DENOISE + 1;

    private static final int IDX_AGC_INCREMENT = IDX_AGC + 1;
    private static final int IDX_AGC_DECREMENT = IDX_AGC_INCREMENT + 1;
    private static final int IDX_AGC_LEVEL = IDX_AGC_DECREMENT + 1;
    private static final int IDX_AGC_MAXGAIN = IDX_AGC_LEVEL + 1;
    private static final int IDX_AGC_TARGET = IDX_AGC_MAXGAIN + 1;
    private static final int IDX_AGC_GAIN = IDX_AGC_TARGET + 1;
    private static final int IDX_AGC_LOUDNESS = IDX_AGC_GAIN + 1;
    private static final int IDX_DEREVERB = IDX_AGC_LOUDNESS + 1;

    private static final int IDX_DEREVERB_LEVEL = IDX_DEREVERB + 1;
    private static final int IDX_DEREVERB_DECAY = IDX_DEREVERB_LEVEL + 1;
    private static final int IDX_ECHO_SUPPRESS = IDX_DEREVERB_DECAY + 1;
    private static final int IDX_ECHO_SUPPRESS_ACTIVE = IDX_ECHO_SUPPRESS + 1;
    private static final int IDX_NOISE_SUPPRESS = IDX_ECHO_SUPPRESS_ACTIVE + 1;
    private static final int IDX_PSD_SIZE = IDX_NOISE_SUPPRESS + 1;
    private static final int IDX_NOISE_PSD_SIZE = IDX_PSD_SIZE + 1;

    private static final int IDX_PROB = IDX_NOISE_PSD_SIZE + 1;
    private static final int IDX_PROB_CONTINUE = IDX_PROB + 1;
    private static final int IDX_PROB_START = IDX_PROB_CONTINUE + 1;

    /**
     * One constant per scalar Configs field, with constructor arguments label, index, isSwitch and
     * isReadOnly. parse(int) and the settings list use declaration order as the position. That
     * order differs from index for agcDecrement (position 3, index 4) and agcIncrement (position
     * 4, index 3).
     */
    public static enum E_CONFIG {
        vad("VAD", IDX_VAD, true, false),
        denoise("DENOISE", IDX_DENOISE, true, false),
        agc("AGC", IDX_AGC, true, false),
        agcDecrement("AGC_DECREMENT", IDX_AGC_DECREMENT, false, false),
        agcIncrement("AGC_INCREMENT", IDX_AGC_INCREMENT, false, false),
        agcLevel("AGC_LEVEL", IDX_AGC_LEVEL, false, false),
        agcMaxGain("AGC_MAXGAIN", IDX_AGC_MAXGAIN, false, false),
        agcTarget("AGC_TARGET", IDX_AGC_TARGET, false, false),
        agcGain("AGC_GAIN", IDX_AGC_GAIN, false, true),
        agcLoudness("AGC_LOUDNESS", IDX_AGC_LOUDNESS, false, true),
        dereverb("DEREVERB", IDX_DEREVERB, true, false),
        dereverbLevel("DEREVERB_LEVEL", IDX_DEREVERB_LEVEL, false, false),
        dereverbDecay("DEREVERB_DECAY", IDX_DEREVERB_DECAY, false, false),
        echoSuppress("ECHO_SUPPRESS", IDX_ECHO_SUPPRESS, false, false),
        echoSuppressActive("ECHO_SUPPRESS_ACTIVE", IDX_ECHO_SUPPRESS_ACTIVE, false,
                false),
        noiseSuppress("NOISE_SUPPRESS", IDX_NOISE_SUPPRESS, false, false),
        psdSize("PSD_SIZE", IDX_PSD_SIZE, false, true),
        noisePsdSize("NOISE_PSD_SIZE", IDX_NOISE_PSD_SIZE, false, true),
        prob("PROB", IDX_PROB, false, true),
        probContinue("PROB_CONTINUE", IDX_PROB_CONTINUE, false, false),
        probStart("PROB_START", IDX_PROB_START, false, false);

        public final int index;
        public final String label;
        /**
         * True only for vad, denoise, agc and dereverb, which the settings dialog shows as on/off
         * toggles.
         */
        public final boolean isSwitch;
        /**
         * True for agcGain, agcLoudness, psdSize, noisePsdSize and prob; for these the dialog
         * hides SET and only offers GET.
         */
        public final boolean isReadOnly;

        E_CONFIG(String label, int index, boolean isSwitch, boolean isReadOnly) {
            this.label = label;
            this.index = index;
            this.isSwitch = isSwitch;
            this.isReadOnly = isReadOnly;
        }

        /**
         * Uses an exact, case-sensitive match against label, so "AGC_GAIN" gives agcGain but
         * "agc_gain" gives null. Null or empty input returns null, as does a label not listed.
         */
        public static E_CONFIG parse(String label) {
            if (label == null || label.length() == 0) {
                return null;
            }

            E_CONFIG[] values = E_CONFIG.values();
            for (E_CONFIG e : values) {
                if (e.label.equals(label)) {
                    return e;
                }
            }
            return null;
        }

        /**
         * Picks by declaration position, not by the index field, so parse(3) is agcDecrement. Any
         * position below 0 or above 20 falls back to agc instead of failing.
         */
        public static E_CONFIG parse(int index) {
            return (index >= 0 && index < E_CONFIG.values().length) ? E_CONFIG.values()[index] : E_CONFIG.agc;
        }
    }
}
