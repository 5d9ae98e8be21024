package de.lanrovia.util.gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints for a cell at (x, y), set up by chained calls.
 */
public class Gbc extends GridBagConstraints
{
	/**
	 * @param x the grid column
	 * @param y the grid row
	 */
	public Gbc(int x, int y)
	{
		this.gridx = x;
		this.gridy = y;
	}

	public Gbc setAnchor(int anchor)
	{
		this.anchor = anchor;
		return this;
	}

	public Gbc setFill(int fill)
	{
		this.fill = fill;
		return this;
	}

	public Gbc setWeight(double weightx, double weighty)
	{
		this.weightx = weightx;
		this.weighty = weighty;
		return this;
	}

	/** sets the number of cells covered; 0 means up to the end of the row or column */
	public Gbc setSpan(int width, int height)
	{
		this.gridwidth = width;
		this.gridheight = height;
		return this;
	}

	public Gbc setInsets(int top, int left, int bottom, int right)
	{
		this.insets = new Insets(top, left, bottom, right);
		return this;
	}
}
