/*
 * End-to-end painting that fails when either search meets a start marker first.
 */
package de.lanrovia.upcast.util.painter;

public class MarkerPainterEnd2EndObserve extends MarkerPainterEnd2EndIgnore
{
	public MarkerPainterEnd2EndObserve()
	{
		ignoreInbetweenMarkers = false;
	}

	public static String getIdentificationKeyword()
	{
		return "end-end";
	}
}
