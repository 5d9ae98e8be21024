/*
 * Builds an internal image element for a field that references a picture file. The path is the
 * field's first plain argument, and slash paths get a file: prefix. The element records the path
 * resolved against the source document's directory, its URL form, the path as given, and a
 * reference source type; process returns 3.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;

import java.io.IOException;
import java.util.Vector;

public class ImageField extends RtfFieldHandler {
  public ImageField(RtfField field, RtfImporter importer, String name, String arguments) {
    super(field, importer, name, arguments);
  }

  @Override
  public int process(DomHelper domHelper) {
    element = (getDomHelper().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "image"));

    path = extractFirstArg(getArguments());

    // relative paths are turned into file: references
    if (((path.startsWith("/") || path.startsWith("../")) || path.startsWith("./") || (path.indexOf('/') >= 0)) && ((path.length() < 2) || (path.charAt(1) != ':')) && (!path.startsWith("\\\\") && !path.startsWith("\\")) && !path.startsWith("file:") && !path.startsWith("http:") && !path.startsWith("https:")) {
      // For example pics/a.png becomes file:pics/a.png, while C:/a.png (colon second), a path
      // starting with a backslash, a.png (no slash) and http: or https: links stay unchanged.
      path = "file:" + path;
    } // end of if-else

    // The absolute path is built from the directory of the source document's system id; if that
    // throws IOException, only the local form of the path is stored.
    try {
      getDomHelper().setInternalAttribute(element, "source", DiskFile.calcAbsolutePath(new DiskFile(getSourceInfo().getSourceDocSytemID()).getPathOnly().toLocalPathString(), new DiskFile(path).toLocalPathString()));
    } catch (IOException ex) {
      getDomHelper().setInternalAttribute(element, "source", new DiskFile(path).toLocalPathString());
    } // end of try-catch
    // href is derived from the stored source, so it follows whichever branch above ran.
    getDomHelper().setInternalAttribute(element, "href", new DiskFile(getDomHelper().getInternalAttribute(element, "source")).toURLString());
    getDomHelper().setInternalAttribute(element, "specified-source", new DiskFile(path).toLocalPathString());
    getDomHelper().setInternalAttribute(element, "sourcetype", "reference");

    return 3;
  }

  /**
   * Splits the arguments with quote and backslash as delimiters and returns the first one that is
   * not a switch, trimmed, or an empty string when none is left.
   */
  private String extractFirstArg(String arg) {
    int i = 0, j = 0;
    String result = "";
    Vector delim = new Vector();
    delim.addElement(new Character('"'));
    delim.addElement(new Character('\\'));
    String[] args = Utility.resolveArgumentString(arg, delim);

    for (int incr = 0; incr < args.length; incr++) {
      String myArg = args[incr];
      // \c takes a value, so the loop also skips the argument after it; any other two-character
      // argument starting with a backslash is skipped alone. For example [\c, x, pics/a.png]
      // yields pics/a.png.
      if (myArg.equals("\\c")) {
        incr++;
      } else if ((myArg.length() != 2) || !myArg.startsWith("\\")) {
        return myArg.trim();
      } // end of if-else
    } // end of for ()

    return "";
  }

}
