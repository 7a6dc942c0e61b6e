package com.IxdaVel.bitbucket.issues.get;

/**
 * This class provides a way to get information about the official BitBucket
 * Issues indexed by BitBucket defined increments.
 * 
 * @see BitGet
 */
public class BitIssueFollowers extends BitGetIssue {

	/**
	 * The constructor does not set this. Until setIssueId is called, the path holds the text
	 * "null".
	 */
	private String issueId = null;

	/**
	 * @see BitGetIssue
	 */
	public BitIssueFollowers(String repoOwner, String repoSlug) {
		setRepoOwner(repoOwner);
		setRepoSlug(repoSlug);
	}

	/**
	 * Sets the issue id to get information from the repository
	 * 
	 * @param issueId
	 *            issue id
	 */
	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	@Override
	public String getUrl() {
		// The single-issue path that BitIssueDeleter builds, followed by "followers".
		return baseUrl + "/1.0/repositories/"
				+ getRepoOwner() + "/" + getRepoSlug() + "/"
				+ "issues" + "/" + this.issueId + "/"
				+ "followers" + "/";
	}

}
