package com.IxdaVel.bitbucket.issues.post;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * This class provides a way to add an official bug to the BitBucket defined
 * increments.
 * 
 * @see BitPostIssue
 */
public class BitCommentCreator extends BitPostIssue {

	private String content = null;
	private String issueId = null;

	/**
	 * @see BitPostIssue
	 */
	public BitCommentCreator(String repoOwner, String repoSlug) {
		setRepoOwner(repoOwner);
		setRepoSlug(repoSlug);
	}

	/**
	 * Sets the issue id to add the comment to the repository
	 * 
	 * @param issueId
	 *            issue id
	 */
	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	/**
	 * Sets the comment
	 * 
	 * @param content
	 *            comment content
	 */
	public void setCommentContent(String content) {
		this.content = content;
	}

	@Override
	public String getUrl() {
		// Example: issue "7" in repository a/b gives .../repositories/a/b/issues/7/comments/. Both
		// issueId and content stay null until their setters run.
		return baseUrl + "/1.0/repositories/"
				+ getRepoOwner() + "/" + getRepoSlug() + "/"
				+ "issues" + "/" + this.issueId + "/"
				+ "comments" + "/";
	}

	/**
	 * The body is a single form field named "content". Its value is the comment text passed through
	 * replaceBad.
	 */
	@Override
	public StringEntity getInput() throws UnsupportedEncodingException {
		return new StringEntity("content=" + replaceBad(content));
	}
}
