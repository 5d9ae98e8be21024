package de.lanrovia.util.inout;

/**
 * Is told by a StreamMunger whenever output arrives, e.g. to watch a process for inactivity.
 */
public interface StreamMungerActivityController
{
	void activityCallback();
}
