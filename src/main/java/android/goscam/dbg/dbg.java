/*
 * Sends debug output to the Android log at one of four levels, each call joining its arguments,
 * separated by spaces, into one message. The tag is the simple name of the first class on the
 * stack that is not dbg itself. It is found again on every call by walking a new Throwable's stack
 * trace, so nothing is cached.
 */
package android.goscam.dbg;

import android.util.Log;

/** Debug logging to android.util.Log, tagged with the calling class; a Throwable argument is logged with its stack. */
public final class dbg {
    private dbg() {
    }

    public static void d(Object... args) {
        log(Log.DEBUG, args);
    }

    public static void i(Object... args) {
        log(Log.INFO, args);
    }

    public static void w(Object... args) {
        log(Log.WARN, args);
    }

    public static void e(Object... args) {
        log(Log.ERROR, args);
    }

    /** Logs the method that called the caller. */
    public static void calledBy() {
        StackTraceElement[] st = new Throwable().getStackTrace();
        // st[0] is calledBy itself, st[1] the method that asked and st[2] that method's caller; a
        // shorter stack logs nothing.
        if (st.length > 2) {
            Log.d(tag(), st[1].getMethodName() + " called by " + st[2]);
        }
    }

    private static void log(int level, Object... args) {
        StringBuilder sb = new StringBuilder();
        Throwable tr = null;
        if (args != null) {
            for (Object a : args) {
                // Only the last Throwable argument is kept, and its stack goes after the text;
                // earlier Throwables are dropped.
                if (a instanceof Throwable) {
                    tr = (Throwable) a;
                } else {
                    sb.append(a).append(' ');
                }
            }
        }
        String msg = sb.toString();
        if (tr != null) {
            msg += Log.getStackTraceString(tr);
        }
        Log.println(level, tag(), msg);
    }

    private static String tag() {
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (!e.getClassName().equals(dbg.class.getName())) {
                String c = e.getClassName();
                return c.substring(c.lastIndexOf('.') + 1);
            }
        }
        // Reached only when every frame on the stack belongs to dbg.
        return "dbg";
    }
}
