package com.IxdaVel.bitbucket.issues.delete;

/**
 * This class provides a way to delete a specified official bug report to the
 * BitBucket defined increments.
 * 
 * @see BitDelete
 */
public class BitIssueDeleter extends BitDeleteIssue {

	/**
	 * The constructor does not set this. Until setIssueId is called, getUrl puts the text "null"
	 * into the path.
	 */
	private String issueId = null;

	/**
	 * @see BitDeleteIssue
	 */
	public BitIssueDeleter(String repoOwner, String repoSlug) {
		setRepoOwner(repoOwner);
		setRepoSlug(repoSlug);
	}

	/**
	 * Sets the issue id to delete from the repository
	 * 
	 * @param issueId
	 *            issue id
	 */
	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	@Override
	public String getUrl() {
		// Example: owner "a", slug "b", id "7" gives .../repositories/a/b/issues/7/.
		return baseUrl + "/1.0/repositories/"
				+ getRepoOwner() + "/" + getRepoSlug() + "/"
				+ "issues" + "/" + this.issueId + "/";
	}

}
