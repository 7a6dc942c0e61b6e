/*
 * Reports an uncaught throwable as an issue in a Bitbucket repository. The constructors store the
 * repository owner, slug, credentials and a console-print flag; uncaughtException then wraps the
 * thread and throwable in ExceptionsHandler, builds a title and a code-block body from it, and
 * posts them through a new BitIssueCreator. Any failure while reporting is caught, so the handler
 * itself never throws.
 */
package com.IxdaVel.bitbucket.exceptions;

import com.IxdaVel.bitbucket.authentication.OAuthCredentials;
import com.IxdaVel.bitbucket.issues.post.BitIssueCreator;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * This exception handler sends an Uncaught exception to your BitBucket site's
 * Issues Section.
 * 
 * Use: UncaughtExceptionHandler uncaughtExHandler = new
 * UncaughtExceptionHandler(repoOwner, repoSlug, userName, password);
 * Thread.setDefaultUncaughtExceptionHandler(uncaughtExHandler);
 * 
 * If you want it to print the Stacks to the console, use the true flag
 */
public class UncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {

	private String repoOwner = "";
	private String repoSlug = "";
	private Credentials creds = null;
	private boolean printStack = false;

	/**
	 * Shared by every public constructor, each of which sets creds right after this call.
	 */
	private UncaughtExceptionHandler(String repositoryOwner,
			String repositorySlug, boolean printStackToConsole) {
		this.repoOwner = repositoryOwner;
		this.repoSlug = repositorySlug;
		this.printStack = printStackToConsole;
	}

	public UncaughtExceptionHandler(String repositoryOwner,
			String repositorySlug, String userName, String password) {
		this(repositoryOwner, repositorySlug, false);
		creds = new UsernamePasswordCredentials(userName, password);
	}

	public UncaughtExceptionHandler(String repositoryOwner,
			String repositorySlug, OAuthCredentials oauth) {
		this(repositoryOwner, repositorySlug, false);
		creds = oauth;
	}

	/**
	 * Takes any Credentials; an argument whose static type is OAuthCredentials picks the overload
	 * above instead.
	 */
	public UncaughtExceptionHandler(String repositoryOwner,
			String repositorySlug, Credentials oauth) {
		this(repositoryOwner, repositorySlug, false);
		creds = oauth;
	}

	public UncaughtExceptionHandler(String repositoryOwner,
			String repositorySlug, String userName, String password,
			boolean printStackToConsole) {
		this(repositoryOwner, repositorySlug, printStackToConsole);
		creds = new UsernamePasswordCredentials(userName, password);
	}

	public UncaughtExceptionHandler(String repositoryOwner,
			String repositorySlug, OAuthCredentials oauth,
			boolean printStackToConsole) {
		this(repositoryOwner, repositorySlug, printStackToConsole);
		creds = oauth;
	}

	public UncaughtExceptionHandler(String repositoryOwner,
			String repositorySlug, Credentials oauth, boolean printStackToConsole) {
		this(repositoryOwner, repositorySlug, printStackToConsole);
		creds = oauth;
	}

	@Override
	public void uncaughtException(final Thread t, Throwable e) {
		try {
			ExceptionsHandler exH = new ExceptionsHandler(t, e);
			// A fresh creator is built per exception, so no issue fields carry over between
			// reports.
			BitIssueCreator bic = new BitIssueCreator(this.repoOwner,
					this.repoSlug);
			bic.setAuthentication(creds);
			String title = "Error in class: ";
			if (!exH.isSubClass()) {
				title += exH.getErrorClass();
			} else {
				// With error class A and physical class B the title reads "Error in class: A
				// (Subclass of: B)".
				title += exH.getErrorClass() + " (Subclass of: "
						+ exH.getPhisicalClass() + ")";
			}
			bic.setTitle(title);
			StringBuilder sb = new StringBuilder();
			// Fences the trace in a ``` block whose first line "#!java" names the language.
			sb.append("```\n");
			sb.append("#!java");
			sb.append("\n");
			sb.append(exH.getStackTraceAsString());
			sb.append("\n");
			sb.append("\n");
			sb.append("```");
			bic.setBodyContent(sb.toString());
			bic.execute();
			// The flag is only read after execute succeeds; on failure the catch prints the trace
			// whatever the flag is.
			if (this.printStack) {
				e.printStackTrace();
			}
		} catch (Throwable ex) {
			// Prints the original throwable first, then the reporting failure.
			e.printStackTrace();
			ex.printStackTrace();
			// Do NOT throw an error or another uncaught exception, that is not
			// fair.
		}
	}
}
