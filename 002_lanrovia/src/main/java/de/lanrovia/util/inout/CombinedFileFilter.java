/*
 * File filter that joins a list of other filters with a logical OR. It serves both a Swing file
 * chooser, as a FileFilter, and java.io listing calls, as a FilenameFilter. A file passes when any
 * contained filter accepts it. An empty or null list lets every file pass.
 */
package de.lanrovia.util.inout;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/*************************************************************************************************
 * CombinedFileFilter
 ************************************************************************************************/
public class CombinedFileFilter extends FileFilter implements
		FilenameFilter
{
	/**
	 * The list is held by reference, not copied. Each element must be a FileFilter for
	 * accept(File) and a FilenameFilter for accept(File, String); otherwise the cast throws
	 * ClassCastException.
	 */
	private Vector filters;
	private boolean acceptAll = false;

	/*********************************************************************************************
	 * CombinedFileFilter
	 * 
	 * @param v
	 ********************************************************************************************/
	public CombinedFileFilter(Vector v)
	{
		super();
		filters = v;
		// prepare the filter list
		if (filters == null)
		{
			filters = new Vector();
		}
		// acceptAll is fixed here. If a list was empty at construction and filters are added to
		// the caller's Vector later, every file is still accepted, because the OR starts from
		// true.
		if (filters.size() < 1)
		{
			acceptAll = true;
		}
		else
		{
			acceptAll = false;
		}
	}

	/*********************************************************************************************
	 * accept
	 * 
	 * @param f
	 * @return the test result
	 ********************************************************************************************/
	public boolean accept(File f)
	{
		boolean accept = acceptAll;
		for (int i = 0; i < filters.size(); i++)
		{
			// The OR does not stop at the first match, so every filter is asked each time.
			accept |= ((FileFilter) filters.elementAt(i)).accept(f);
		}
		return accept;
	}

	/*********************************************************************************************
	 * accept
	 * 
	 * @param dir
	 * @param name
	 * @return the test result
	 ********************************************************************************************/
	public boolean accept(File dir, String name)
	{
		boolean accept = acceptAll;
		for (int i = 0; i < filters.size(); i++)
		{
			accept |= ((FilenameFilter) filters.elementAt(i)).accept(dir, name);
		}
		return accept;
	}

	/*********************************************************************************************
	 * getDescription
	 * 
	 * @return the filter description text
	 ********************************************************************************************/
	public String getDescription()
	{
		// The same fixed text is shown for every combination of filters.
		return "Supported file types";
	}
}
