/*
 * Turns a throwable's stack trace into text framed by dashed lines, and pulls short labels out of
 * such text with two regexes. p finds the first dotted name, such as the exception class, and m
 * finds the first frame in the com.quarera packages.
 */
package com.quarera.common.tool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolException {
	private static final String PACKAGE_NAME = "^([a-zA-Z_]+(\\.[a-zA-Z_]{1}[a-zA-Z0-9_]*)+( [a-zA-Z_]+)?)$";
	private static final String METHOD_NAME = "^at com\\.quarera((\\.[a-zA-Z_]{1}[a-zA-Z0-9_]*)+( [a-zA-Z_]+)?)\\.([a-zA-Z_]+)\\(([a-zA-Z_]+\\.java:([0-9])+)\\)$";

	public static final Pattern p = Pattern.compile(PACKAGE_NAME);
	public static final Pattern m = Pattern.compile(METHOD_NAME);

	public static String stack2string(Throwable e) {
		// If printing fails, this fallback text is returned instead of an exception.
		String cling = "bad stack2string";
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String pythonizeMe = "------\r\n" + sw.toString() + "------\r\n";
			cling = pythonizeMe;
		} catch (Exception e1) {
		}
		return cling;
	}

	public static String getClassAndMethod(String stack) {
		for (String line : stack.split("\n")) {
			// Splitting on colons separates the class name from its message, so
			// "java.lang.IllegalStateException: boom" yields "java.lang.IllegalStateException";
			// the dashed framing lines never match.
			for (String lineLevel2 : line.split(":")) {
				Matcher matcherPackage = p.matcher(lineLevel2.trim());
				if (matcherPackage.matches()) {
					return matcherPackage.group(1);
				}
			}
		}
		return null;
	}

	/**
	 * Uses the first com.quarera frame only: "at com.quarera.a.Foo.bar(Foo.java:42)" gives
	 * "Foo.bar:42".
	 */
	public static String getFirstMethod(String stack) {
		for (String line : stack.split("\n")) {
			// Frames whose method name holds digits, '$' or '<' fail the pattern and are skipped.
			Matcher matcherPackage = m.matcher(line.trim());
			if (matcherPackage.matches()) {
				return matcherPackage.group(5).replace(".java", "." + matcherPackage.group(4));
			}
		}
		return null;
	}
}
