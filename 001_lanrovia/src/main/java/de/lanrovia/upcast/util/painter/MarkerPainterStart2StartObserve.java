/*
 * Start-to-start painting that fails when either scan meets an end marker before reaching a start.
 */
package de.lanrovia.upcast.util.painter;

public class MarkerPainterStart2StartObserve extends MarkerPainterStart2StartIgnore
{
	public MarkerPainterStart2StartObserve()
	{
		ignoreInbetweenMarkers = false;
	}

	public static String getIdentificationKeyword()
	{
		return "start-start";
	}
}
