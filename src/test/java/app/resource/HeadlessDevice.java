package app.resource;

/**
 * Sets up MicroEmulator's device once per test JVM, before any Image, Font or Canvas is made.
 * org.microemu.app.Headless.main with no arguments builds the default device (240x320 is not needed for
 * images) and returns without starting a MIDlet; after it, LCDUI works in this JVM.
 */
public final class HeadlessDevice {

    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            // Started is set only after main returns, so a main that throws lets the next call try
            // again.
            org.microemu.app.Headless.main(new String[0]);
            started = true;
        }
    }
}
