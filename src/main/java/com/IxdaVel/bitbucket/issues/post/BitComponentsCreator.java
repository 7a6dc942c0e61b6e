package com.IxdaVel.bitbucket.issues.post;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * This class provides a way to add an official component to the BitBucket
 * defined increments.
 * 
 * @see BitPostIssue
 */
public class BitComponentsCreator extends BitPostIssue {

	private String content = null;

	/**
	 * @see BitPostIssue
	 */
	public BitComponentsCreator(String repoOwner, String repoSlug) {
		setRepoOwner(repoOwner);
		setRepoSlug(repoSlug);
	}

	/**
	 * Sets the component name
	 * 
	 * @param name
	 *            component
	 */
	public void setComponentName(String name) {
		this.content = name;
	}

	@Override
	public String getUrl() {
		// There is no issue id in this path, so the component is posted at repository level, for
		// example .../repositories/a/b/issues/components/.
		return baseUrl + "/1.0/repositories/"
				+ getRepoOwner() + "/" + getRepoSlug() + "/"
				+ "issues" + "/" + "components" + "/";
	}

	@Override
	public StringEntity getInput() throws UnsupportedEncodingException {
		// Sends one form field, "name", with the value passed through replaceBad. The value stays
		// null until setComponentName is called.
		return new StringEntity("name=" + replaceBad(this.content));
	}
}
