/*
 * Here-to-end painting that fails when a start after firstPos comes before the next end.
 */
package de.lanrovia.upcast.util.painter;

public class MarkerPainterHere2EndObserve extends MarkerPainterHere2EndIgnore
{
	public MarkerPainterHere2EndObserve()
	{
		ignoreInbetweenMarkers = false;
	}

	public static String getIdentificationKeyword()
	{
		return "here-end";
	}
}
