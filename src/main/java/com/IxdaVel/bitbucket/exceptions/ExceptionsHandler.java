package com.IxdaVel.bitbucket.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Describes one uncaught exception for the issue that UncaughtExceptionHandler files: the class
 * of its first stack frame, the top-level class that class stands in, and the whole trace.
 */
public class ExceptionsHandler {
	private final Throwable throwable;
	private final String errorClass;

	public ExceptionsHandler(Thread thread, Throwable throwable) {
		this.throwable = throwable;
		this.errorClass = throwable.getStackTrace()[0].getClassName();
	}

	public String getErrorClass() {
		return errorClass;
	}

	/**
	 * True for a nested or anonymous class, whose binary name holds "$".
	 */
	public boolean isSubClass() {
		return errorClass.contains("$");
	}

	public String getPhisicalClass() {
		return errorClass.split("\\$")[0];
	}

	public String getStackTraceAsString() {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
