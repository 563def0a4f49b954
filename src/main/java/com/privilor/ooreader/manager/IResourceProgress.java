/*
 * Progress callback: reset sets a step count, addStep advances it, and setProgress gets byte
 * counts from HttpResource.
 */
package com.privilor.ooreader.manager;

public interface IResourceProgress {

	public void reset(int max);

	public void addStep();

	public void setProgress(long value,long total);

}
