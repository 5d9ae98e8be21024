package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

public class RTFOPlain extends RTFOInline {
/**
* Create a plain-formatted inline group.
* @param doc The owning document.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOPlain(RTFODocument doc) throws UpcastException   {
   super(doc);
   }

/**
 * No property list is created, so only \plain governs this group's formatting.
 */
protected void initialize() throws UpcastException   {
   // no properties of its own
   }

public void render(Writer file, int indent) throws UpcastException
   {
	logRenderEnter();
   try {
      // The group limits the \plain reset to the children; closing it restores the surrounding
      // character formatting.
      writeOpenGroup(file);
      writeRTFControl(file,"plain");
      renderId(file, indent, true);
      renderChildren(file, indent);
      renderId(file, indent, false);
      writeCloseGroup(file);
      }
   catch (IOException ex) {throw new UpcastException(ex);}
	
	logRenderExit();
   }

	protected String getUserClassName() { return "Plain"; } 

}
