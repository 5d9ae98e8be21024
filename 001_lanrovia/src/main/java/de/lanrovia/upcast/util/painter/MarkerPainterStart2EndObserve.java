/*
 * Start-to-end painting that fails when the backward scan meets an end, or the forward scan a
 * start, first.
 */
package de.lanrovia.upcast.util.painter;

public class MarkerPainterStart2EndObserve extends MarkerPainterStart2EndIgnore
{
	public MarkerPainterStart2EndObserve()
	{
		ignoreInbetweenMarkers = false;
	}

	public static String getIdentificationKeyword()
	{
		return "start-end";
	}
}
