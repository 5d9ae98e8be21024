/*
 * Start-to-here painting that fails when an end marker lies between the previous start and
 * firstPos.
 */
package de.lanrovia.upcast.util.painter;

public class MarkerPainterStart2HereObserve extends MarkerPainterStart2HereIgnore
{
	public MarkerPainterStart2HereObserve()
	{
		ignoreInbetweenMarkers = false;
	}

	public static String getIdentificationKeyword()
	{
		return "start-here";
	}
}
