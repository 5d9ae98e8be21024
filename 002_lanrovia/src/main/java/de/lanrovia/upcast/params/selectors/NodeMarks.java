package de.lanrovia.upcast.params.selectors;

import de.lanrovia.upcast.upl.val.UPLValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
* NodeMarks holds the markers, tags and variables of a node;
* selectors set the 'selected' flag on the nodes of a
* start/end range.
**/
public class NodeMarks
{

  // =============== selection markers (boolean) ===============

  // node type that marks a start node
  public boolean isStart = false;
  /**
   * Marks an end node for the range selectors.
   */
  public boolean isEnd = false;

  // node is 'selected' (depending on the selector used)
  public boolean selected = false;

  public ArrayList entries = null;

  /**
   * Tag does not override equals, so every addTag call adds a new entry, even with identical
   * strings.
   */
  private HashSet tags = new HashSet ();
  private HashMap variables = new HashMap ();

  /**
   * Returns the live set, not a copy.
   */
  public final HashSet getTags ()
  {
    return tags;
  }

  public final HashMap getVariables ()
  {
    return variables;
  }

  public final void addTag (String name, String type, String value)
  {
    tags.add (new Tag (name, type, value));
  }

  public final void setVariable (String name, UPLValue value)
  {
    // Replaces any earlier value stored under the same name.
    variables.put (name, value);
  }

  public class Tag
  {
    public String name;
    public String value;
    public String label;

    /**
     * The second argument is stored in value and the third in label.
     */
    public Tag (String n, String type, String v)
    {
      name = n;
      value = type;
      label = v;
    }
  }
}
