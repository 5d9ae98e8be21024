/*
 * A panel meant as the view of a scroll pane. It is always sized to the viewport's width, so there
 * is never a horizontal scroll bar, and it keeps its preferred height so it scrolls vertically.
 * The scroll pane calls these Scrollable methods during layout and when the user scrolls.
 */
package de.lanrovia.util.gui;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class JPanelNoHScroll extends JPanel implements Scrollable
{
	public JPanelNoHScroll(LayoutManager layout, boolean isDoubleBuffered)
	{
		super(layout, isDoubleBuffered);
	}

	public JPanelNoHScroll(LayoutManager layout)
	{
		super(layout);
	}

	public JPanelNoHScroll(boolean isDoubleBuffered)
	{
		super(isDoubleBuffered);
	}

	public JPanelNoHScroll()
	{
		super();
	}

	/*****************************************************************************************
	 * @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
	 ****************************************************************************************/
	public Dimension getPreferredScrollableViewportSize()
	{
		// The viewport asks for the panel's own preferred size, so an unconstrained scroll pane
		// opens large enough to show all of the content.
		return getPreferredSize();
	}

	/*****************************************************************************************
	 * @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle, int, int)
	 ****************************************************************************************/
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// Each arrow step moves 10 pixels, in either orientation and direction, whatever the
		// visible area is.
		return 10;
	}

	/*****************************************************************************************
	 * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle, int, int)
	 ****************************************************************************************/
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// A page step equals the visible extent along the scroll axis. For example, a view 300
		// pixels high scrolls 300 pixels, with no overlap kept.
		if (orientation == SwingConstants.VERTICAL)
		{
			return (int) visibleRect.getHeight();
		}
		else
		{
			return (int) visibleRect.getWidth();
		}
	}

	/*****************************************************************************************
	 * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
	 ****************************************************************************************/
	public boolean getScrollableTracksViewportWidth()
	{
		// True makes the viewport set the panel's width to its own, so the content must wrap or
		// shrink to fit.
		return true;
	}

	/*****************************************************************************************
	 * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
	 ****************************************************************************************/
	public boolean getScrollableTracksViewportHeight()
	{
		// False keeps the preferred height, so taller content scrolls vertically, and shorter
		// content does not stretch to fill the viewport.
		return false;
	}
}
