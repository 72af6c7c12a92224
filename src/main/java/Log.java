/**
 * Writes a message line to standard output.
 */
public final class Log {
	public static void log(String s) {
		System.out.println(s);
	}
}
