package com.IxdaVel.bitbucket.issues.post;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * This class provides a way to add an official version to the BitBucket
 * defined increments.
 * 
 * @see BitPostIssue
 */
public class BitVersionsCreator extends BitPostIssue {

	private String content = null;

	/**
	 * @see BitPostIssue
	 */
	public BitVersionsCreator(String repoOwner, String repoSlug) {
		setRepoOwner(repoOwner);
		setRepoSlug(repoSlug);
	}

	/**
	 * Sets the version name
	 * 
	 * @param name
	 *            version
	 */
	public void setVersionName(String name) {
		this.content = name;
	}

	@Override
	public String getUrl() {
		// There is no issue id in this path, so the version is posted at repository level, for
		// example .../repositories/a/b/issues/versions/.
		return baseUrl + "/1.0/repositories/"
				+ getRepoOwner() + "/" + getRepoSlug() + "/"
				+ "issues" + "/" + "versions" + "/";
	}

	@Override
	public StringEntity getInput() throws UnsupportedEncodingException {
		// Sends one form field, "name", with the value passed through replaceBad. The value stays
		// null until setVersionName is called.
		return new StringEntity("name=" + replaceBad(this.content));
	}
}
