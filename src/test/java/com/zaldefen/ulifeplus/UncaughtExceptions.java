/*
 * Installs, once per test run, a default handler that prints an uncaught exception's thread name
 * and stack trace. The crash reporter then hands failures on to it instead of ending the process.
 */
package com.zaldefen.ulifeplus;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire's run listener (pom.xml): before the first test, the JVM's plain handling of an uncaught
 * exception (its stack trace printed) becomes the default handler. The app's crash reporter (Bugly),
 * set up by AppLocal, hands such an exception on to the handler it found; with none it ends the
 * process, and so the whole test run, when a background thread that outlived its test fails.
 */
public class UncaughtExceptions extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        // Prints to standard error in the JVM's own format and does not stop the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace();
        });
    }
}
