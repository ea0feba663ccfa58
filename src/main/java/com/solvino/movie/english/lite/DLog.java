/*
 * Builds a log prefix of the form [File::method::line] from a stack frame and then appends the
 * message.
 */
package com.solvino.movie.english.lite;

public class DLog {
	static final String TAG = "DEVLOG";

	public static String buildLogMsg(String message) {
		// Takes the stack frame four entries deep in the current thread's trace. The file name has
		// ".java" stripped, so Foo.java appears as Foo.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(ste.getFileName().replace(".java", ""));
		sb.append("::");
		sb.append(ste.getMethodName());
		sb.append("::");
		sb.append(ste.getLineNumber());
		sb.append("]");
		sb.append(message);
		return sb.toString();
	}

	public static final void v(String message) {
	}

	public static final void d(String message) {
	}

	public static final void w(String message) {
	}
	
	public static final void i(String message) {
	}
	
	public static final void e(String message) {
	}
}
