/*
 * Collects a shape's position, anchoring, wrapping and property values into a string-keyed
 * attribute table, tracks group nesting, and hands the table to the module's picture helper when
 * the shape's outermost group closes. Token 320 starts a shape: it resets the coordinates,
 * attributes and depth and tells the helper a shape begins. Picture, value, pair and nested shape
 * groups go to child destinations.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.Hashtable;

public class ShapeDestination2 extends RtfDestination
{
	public int shpLeft = 0;
	public int shpRight = 0;
	public int shpTop = 0;
	public int shpBottom = 0;
	/**
	 * Values are stored as strings: a coordinate of 1440 becomes "1440", and anchoring and ignore
	 * keywords store "true".
	 */
	protected Hashtable attributes = new Hashtable();

	public ShapeDestination2(RtfImporter module)
	{
		super(module);
	}

	@Override
	public boolean handleToken(RtfToken token) throws UpcastException
	{
		switch (token.getCommand())
		{
			case 4:
				groupDepth++;
				break;
			case 5:
				groupDepth--;

				// Depth is set to 1 by token 320, so the close that brings it back to 0 ends the
				// shape. For example, 320 gives 1, an open gives 2, a close gives 1, and the next
				// close gives 0 and finishes.
				if (groupDepth < 1)
				{

					trace("<<");

					getModule().rtfPictDestHelper.finishShape(getLayoutContext(), getModule(), attributes);
					return false;
				}
				break;
			case 300:
				setChild(new PictureShapeDestination(getModule()));
				return delegate(token);
			case 301:
				shpLeft = token.getValue();
				attributes.put("shpleft", "" + shpLeft);
				break;
			case 302:
				shpTop = token.getValue();
				attributes.put("shptop", "" + shpTop);
				break;
			case 303:
				shpBottom = token.getValue();
				attributes.put("shpbottom", "" + shpBottom);
				break;
			case 304:
				shpRight = token.getValue();
				attributes.put("shpright", "" + shpRight);
				break;
			case 306:
				attributes.put("shpz", "" + token.getValue());
				break;
			case 308:
				attributes.put("shpbxpage", "true");
				break;
			case 309:
				attributes.put("shpbxcolumn", "true");
				break;
			case 310:
				attributes.put("shpbypage", "true");
				break;
			case 311:
				attributes.put("shpbymargin", "true");
				break;
			case 312:
				attributes.put("shpbypara", "true");
				break;
			case 313:
				attributes.put("shpwr", "" + token.getValue());
				break;
			case 314:
				attributes.put("shpwrk", "" + token.getValue());
				break;
			case 315:
				attributes.put("shpfblwtxt", "" + token.getValue());
				break;
			case 319:
				setChild(new ShapeValueDestination(getModule()));
				return delegate(token);
			case 320:
				// start of a new shape
				groupDepth = 1;
				trace(">>");
				shpLeft = 0;
				shpRight = 0;
				shpTop = 0;
				shpBottom = 0;
				// A new table is created rather than the old one cleared, so a table already
				// passed to finishShape or returned by getAttributes keeps its contents.
				attributes = new Hashtable();
				getModule().rtfPictDestHelper.startShape();
				break;
			case 321:
			{
				// shape property: name/value pair
				PairDestination pairDest = new PairDestination(getModule());
				setChild(pairDest);
				pairDest.processGroup(token);
				setChild((RtfDestination) null);
				// A pair group that yields no pair adds nothing, and a repeated property name
				// replaces the earlier value.
				if (pairDest.getPair() != null)
					attributes.put(pairDest.getPair().first(), pairDest.getPair().second());
				return true;
			}
			case 411:
				setChild(new ShapeHandler(getModule()));
				return delegate(token);
			case 780:
				attributes.put("shpbxmargin", "true");
				break;
			case 1040:
				attributes.put("shpbxignore", "true");
				break;
			case 1041:
				attributes.put("shpbyignore", "true");
				break;
			default:
				if (token.isDestination()) // Destination unknown, skip
				{
					setChild(new UnknownDestination(getModule()));
					return delegate(token);
				}
				break;
		}
		return true;
	}

	public String getAttribute(String key)
	{
		try
		{
			// A missing key makes get return null and toString throw, which the catch turns into a
			// null result; values found are trimmed.
			return attributes.get(key).toString().trim();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public Hashtable getAttributes()
	{
		return attributes;
	}
}
