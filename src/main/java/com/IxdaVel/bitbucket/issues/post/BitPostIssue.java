package com.IxdaVel.bitbucket.issues.post;

import com.IxdaVel.bitbucket.BitPost;

/**
 * This class provides a way to post information about the official BitBucket
 * Issues indexed by BitBucket defined increments.
 * 
 * @see BitPost
 */
abstract class BitPostIssue extends BitPost {

	/**
	 * These start empty rather than null, so a URL built before the setters run has empty segments
	 * rather than the text "null".
	 */
	private String repoOwner = "";
	private String repoSlug = "";

	/**
	 * @see BitPost
	 */
	public BitPostIssue() {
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
