/*
 * Declares five abstract callbacks, one for each wind or water-speed reading, for a subclass to
 * implement.
 */
package com.ixvibex.navparser;

public abstract class NexusFireEvent
{
	public abstract void waterSpeed(double speed);
	public abstract void apparentWindDirection(double angle);
	public abstract void apparentWindSpeed(double speed);
	public abstract void trueWindDirection(double angle);
	public abstract void trueWindSpeed(double speed);

}
