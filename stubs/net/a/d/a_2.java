/*
 * Stand-in for the (obfuscated) desktop integration library net.a, which no package registry
 * serves: plain Swing, only the members the program calls. net.desktop is the same library under
 * readable names and builds on these classes.
 */
package net.a.d;

import java.awt.event.ActionEvent;
import java.io.File;

/** Application event: a() is its type (5 = open a document), b() the file concerned. */
public class a_2 extends ActionEvent
{
	/** type of the event asking to open a document */
	public static final int OPEN_DOCUMENT = 5;

	private int type;
	private File file;

	public a_2(Object source, int type, File file)
	{
		super(source, ActionEvent.ACTION_PERFORMED, "");
		this.type = type;
		this.file = file;
	}

	public int a()
	{
		return type;
	}

	public File b()
	{
		return file;
	}
}
