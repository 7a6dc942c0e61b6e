package com.IxdaVel.bitbucket.issues.get;

import com.IxdaVel.bitbucket.BitGet;

/**
 * This class provides a way to get information about the official BitBucket
 * Issues indexed by BitBucket defined increments.
 * 
 * @see BitGet
 */
abstract class BitGetIssue extends BitGet {

	/**
	 * These start empty rather than null, so a URL built before the setters run has empty segments
	 * rather than the text "null".
	 */
	private String repoOwner = "";
	private String repoSlug = "";

	/**
	 * @see BitGet
	 */
	public BitGetIssue() {
	}

	/**
	 * Sets the repository owner
	 * 
	 * @param owner
	 *            The repository owner
	 */
	public void setRepoOwner(String owner) {
		this.repoOwner = owner;
	}

	/**
	 * Sets the name of the repository (normally in small case)
	 * 
	 * @param slug
	 *            The name of the repository
	 */
	public void setRepoSlug(String slug) {
		this.repoSlug = slug;
	}

	/**
	 * Gets the name of the repository Owner
	 * 
	 * @return Repository Owner
	 */
	public String getRepoOwner() {
		return repoOwner;
	}

	/**
	 * Gets the name of the repository
	 * 
	 * @return Repository name
	 */
	public String getRepoSlug() {
		return repoSlug;
	}

}
