/*
 * Holds the retry attempt count, priority and owning ad source for a network task; reset() does
 * nothing here.
 */
package com.misavo.library.network;

import com.misavo.library.ad.AdSource;

public class BaseTask {

	protected int attempts = 0;
	protected int priority;
	protected AdSource owner;

	public BaseTask(int priority, AdSource owner)
	{
		this.owner = owner;
		this.priority = priority;
	}

	public void reset(){}

	public final AdSource getOwner()
	{
		return owner;
	}
}
