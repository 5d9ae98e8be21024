/*
 * Collects shape property name/value pairs into a table while applying other control words to the
 * current style. Token 410 starts at level 1, emits ">>" and installs an RtfStyle child; when the
 * level falls below 1 it emits "<<", calls finish and returns false.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.Hashtable;

// Description: Handles shape properties in shape context

public class ShapePropertiesHandler extends RtfDestination {

	private Hashtable properties = new Hashtable();

	/**
	 * Constructor for ShapePropertiesHandler
	 */
	public ShapePropertiesHandler(RtfImporter module) {
		super(module);
	}

	@Override
	public boolean processToken(RtfToken token)
		throws UpcastException {
		switch (token.getId()) {
			case 4 :
				level++;
				break;

			case 5 :
				level--;
				if (level < 1) {
					emit("<<");
					finish();
					return false;
				}
				break;

			case 321 :
				PairDestination sub = new PairDestination(getImporter());
				setChild(sub);
				getChild().dispatchToken(token);
				setChild(null);
				// Names equal to shapeType in any case are left out; a repeated name overwrites
				// the earlier value.
				if (!sub.getPair().first().toString().equalsIgnoreCase("shapeType"))
					properties.put(sub.getPair().first().toString(), sub.getPair().second().toString());
				break;

			case 410 :
				emit(">>");
				level = 1;
				try {
					setChild(new RtfStyle(getImporter(), getCurrentStyle()));
				} catch (Exception e) {					
					// style could not be created; ignored
				}
				return true;

			default :
				if (token.isDestination()) {
					setChild(new UnknownDestination(getImporter()));
					return delegateToken(token);
				}
				// Non-destination tokens not handled above change the current style.
				getCurrentStyle().applyControlWord(token);
				break;
		}
		return true;
	}

	/**
	 * @return the collected shape properties
	 */
	public Hashtable getProperties() {
		return properties;
	}

}
