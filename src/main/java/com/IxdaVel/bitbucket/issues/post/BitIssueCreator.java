package com.IxdaVel.bitbucket.issues.post;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * This class provides a way to add an official bug to the BitBucket defined
 * increments.
 * 
 * @see BitPostIssue
 */
public class BitIssueCreator extends BitPostIssue {

	/**
	 * Bug Kind
	 */
	public enum Kind {
		/**
		 * Each constant carries the lowercase word sent as the kind field. Lowercasing in the
		 * constructor keeps that true for any added constant.
		 */
		BUG("bug"), ENHANCEMENT("enhancement"), PROPOSAL("proposal"), TASK("task");

		private final String value;

		private Kind(String name) {
			this.value = name.toLowerCase();
		}
	}

	/**
	 * Bug Priority
	 */
	public enum Priority {
		/**
		 * Only the value string is sent, never the ordinal, so reordering the constants does not
		 * change the request.
		 */
		TRIVIAL("trivial"), MINOR("minor"), MAJOR("major"), CRITICAL("critical"), BLOCKER(
				"blocker");

		private final String value;

		private Priority(String name) {
			this.value = name.toLowerCase();
		}
	}

	/**
	 * Bug Status
	 */
	public enum Status {
		/**
		 * ON_HOLD sends "on hold" with a space. Enum values are appended to the body as they are,
		 * without replaceBad.
		 */
		NEW("new"), OPEN("open"), RESOLVED("resolved"), ON_HOLD("on hold"), INVALID(
				"invalid"), DUPLICATE("duplicate"), WONTFIX("wontfix");

		private final String value;

		private Status(String name) {
			this.value = name.toLowerCase();
		}
	}

	/**
	 * These defaults are sent when no setter runs: status new, priority trivial, kind bug, and
	 * title "Title Filler".
	 */
	private String content = null;
	private Status status = Status.NEW;
	private Priority priority = Priority.TRIVIAL;
	private Kind kind = Kind.BUG;
	private String responsible;
	private String milestone;
	private String component;
	private String version;
	private String title = "Title Filler";

	/**
	 * @see BitPostIssue
	 */
	public BitIssueCreator(String repoOwner, String repoSlug) {
		setRepoOwner(repoOwner);
		setRepoSlug(repoSlug);
	}

	/**
	 * Sets the body for the issue creator
	 * 
	 * @param content
	 *            issue body
	 */
	public void setBodyContent(String content) {
		this.content = content;
	}

	/**
	 * Sets the title for the issue creator
	 * 
	 * @param title
	 *            issue title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Sets the status
	 * 
	 * @see Status
	 * @param status
	 *            issue status
	 * @see Status
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Sets the priority
	 * 
	 * @param priority
	 *            issue priority
	 * @see Priority
	 */
	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	/**
	 * Sets the kind
	 * 
	 * @param kind
	 *            issue kind
	 * @see Kind
	 */
	public void setKind(Kind kind) {
		this.kind = kind;
	}

	/**
	 * Sets the Assigned username
	 * 
	 * @param responsible
	 *            username
	 * 
	 */
	public void setResponsible(String responsible) {
		this.responsible = responsible;
	}

	/**
	 * Sets the Assigned username
	 * 
	 * @param responsible
	 *            username
	 * 
	 * @see BitIssueCreator#setResponsible(String)
	 */
	public void setAssignee(String responsible) {
		// This writes the same field as setResponsible, so whichever is called last wins.
		this.responsible = responsible;
	}

	/**
	 * Sets milestone (must be added before setting)
	 * 
	 * @param milestone
	 * 
	 */
	public void setMilestone(String milestone) {
		this.milestone = milestone;
	}

	/**
	 * Sets the component (must be added before setting)
	 * 
	 * @param component
	 * 
	 */
	public void setComponent(String component) {
		this.component = component;
	}

	/**
	 * Sets the version (must be added before setting)
	 * 
	 * @param version
	 * 
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String getUrl() {
		// Example: owner "a" and slug "b" give .../repositories/a/b/issues/.
		return baseUrl + "/1.0/repositories/"
				+ getRepoOwner() + "/" + getRepoSlug() + "/"
				+ "issues" + "/";
	}

	@Override
	public StringEntity getInput() throws UnsupportedEncodingException {
		// Builds a form body of key=value pairs joined by "&". Title, content, status, priority
		// and kind are always sent. Strings pass through replaceBad, while enums use their value.
		StringBuilder inputs = new StringBuilder();
		inputs.append("title=" + replaceBad(title));
		inputs.append("&");
		inputs.append("content=" + replaceBad(content));
		inputs.append("&");
		inputs.append("status=" + status.value);
		inputs.append("&");
		inputs.append("priority=" + priority.value);
		inputs.append("&");
		inputs.append("kind=" + kind.value);
		inputs.append("&");
		// An optional field is added only when stringHasValue accepts it, and each appends its own
		// "&". With only version "1.0" set, the body ends ...kind=bug&version= plus
		// replaceBad("1.0"), then "&".
		if (stringHasValue(responsible)) {
			inputs.append("responsible=" + replaceBad(responsible));
			inputs.append("&");
		}
		if (stringHasValue(milestone)) {
			inputs.append("milestone=" + replaceBad(milestone));
			inputs.append("&");
		}
		if (stringHasValue(component)) {
			inputs.append("component=" + replaceBad(component));
			inputs.append("&");
		}
		if (stringHasValue(version)) {
			inputs.append("version=" + replaceBad(version));
			inputs.append("&");
		}
		return new StringEntity(inputs.toString());
	}
}
