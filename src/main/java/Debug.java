/**
 * Global switch for diagnostic output: print and println write to standard output only while the
 * static flag, off by default, is set with setDebug.
 */
public class Debug {

	private static boolean debug = false;

	public static boolean isDebugging() {
		return debug;
	}
	public static void setDebug(boolean dbg) {
		debug = dbg;
	}

	public static void print(Object msg) {
		if (debug) {
			System.out.print(msg);
		}
	}

	public static void println(Object msg) {
		if (debug) {
			System.out.println(msg);
		}
    }

    public static void println(String msg) {
		if (debug) {
			System.out.println(msg);
		}
	}
}
