/*
 * Wraps a native device-version check. loadLibrary loads the "checkversion" library, and it must
 * succeed before either checkDevVersion call can reach the native method. The six-argument form
 * fills in the class's address constant and a timeout, then returns the native result.
 */
package android.zaldefen.version;

public class CheckVersion {

    private static final String CHECK_DEV_VER_IP_ADDR = "";

    private static boolean isLoaded = false;


    public static void loadLibrary() {
        if (!isLoaded) {
            try {
                // Any failure here, including a missing library, is printed and swallowed. The
                // caller gets no signal, and a later native call throws UnsatisfiedLinkError
                // instead.
                System.loadLibrary("checkversion");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static int checkDevVersion(String devid, String devtype, String currentver_app, String currentver_fw, String currentver_kernel, String currentver_boot) {
        int ret_check = 0;
        // Passes the fixed address constant and a timeout argument of 30 to the native overload,
        // and returns its result unchanged.
        ret_check = checkDevVersion(CHECK_DEV_VER_IP_ADDR, devid, devtype, currentver_app, currentver_fw, currentver_kernel, currentver_boot, 30);
        return ret_check;
    }

    public native static int checkDevVersion(String IpAddr, String devid, String devtype, String currentver_app, String currentver_fw, String currentver_kernel, String currentver_boot, int timeout);


}
