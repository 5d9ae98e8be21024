package de.lanrovia.util.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Grid layout whose rows take the preferred height of their tallest component and whose columns
 * take the preferred width of their widest component, with gaps between the cells and a margin
 * around the grid. Space beyond the preferred size is shared equally among rows and columns.
 * Components fill their cells and are placed row by row.
 */
public class BasicGridLayout implements LayoutManager
{
	private int rows;
	private int cols;
	private int hgap;
	private int vgap;
	private int hmargin;
	private int vmargin;

	/*******************************************************************************************
	 * @param rows number of rows
	 * @param cols number of columns
	 * @param hgap horizontal gap between columns
	 * @param vgap vertical gap between rows
	 * @param hmargin margin left and right of the grid
	 * @param vmargin margin above and below the grid
	 ******************************************************************************************/
	public BasicGridLayout(int rows, int cols, int hgap, int vgap, int hmargin, int vmargin)
	{
		this.rows = rows;
		this.cols = cols;
		this.hgap = hgap;
		this.vgap = vgap;
		this.hmargin = hmargin;
		this.vmargin = vmargin;
	}

	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return layoutSize(parent, false);
	}

	private Dimension layoutSize(Container parent, boolean preferred)
	{
		int[] heights = new int[rows];
		int[] widths = new int[cols];
		measure(parent, heights, widths, preferred);
		Insets insets = parent.getInsets();
		return new Dimension(sum(widths) + (cols - 1) * hgap + 2 * hmargin + insets.left + insets.right,
				sum(heights) + (rows - 1) * vgap + 2 * vmargin + insets.top + insets.bottom);
	}

	public void layoutContainer(Container parent)
	{
		int[] heights = new int[rows];
		int[] widths = new int[cols];
		measure(parent, heights, widths, true);
		Insets insets = parent.getInsets();
		Dimension pref = preferredLayoutSize(parent);
		int extraW = Math.max(0, parent.getWidth() - pref.width);
		int extraH = Math.max(0, parent.getHeight() - pref.height);

		int y = insets.top + vmargin;
		for (int r = 0; r < rows; r++)
		{
			int h = heights[r] + extraH / rows;
			int x = insets.left + hmargin;
			for (int c = 0; c < cols; c++)
			{
				int w = widths[c] + extraW / cols;
				int i = r * cols + c;
				if (i < parent.getComponentCount())
				{
					parent.getComponent(i).setBounds(x, y, w, h);
				}
				x += w + hgap;
			}
			y += h + vgap;
		}
	}

	private void measure(Container parent, int[] heights, int[] widths, boolean preferred)
	{
		int n = Math.min(parent.getComponentCount(), rows * cols);
		for (int i = 0; i < n; i++)
		{
			Component comp = parent.getComponent(i);
			Dimension d = preferred ? comp.getPreferredSize() : comp.getMinimumSize();
			heights[i / cols] = Math.max(heights[i / cols], d.height);
			widths[i % cols] = Math.max(widths[i % cols], d.width);
		}
	}

	private static int sum(int[] values)
	{
		int total = 0;
		for (int v : values)
		{
			total += v;
		}
		return total;
	}
}
