/*
 * Holds one revision record: author, abbreviated author, edit kind, a date-time packed into an
 * int, and a related revision id.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.Utility;

/**
 * This class represents the data for a revision value.
 * 
 * refid specifies the id for a related revision.
 */
public class RevisionData {
  /***************************************************************************
   * 
   * attributes
   * 
   **************************************************************************/
  private String author;

  private String authorabbr;

  private String edit;

  private int datetime;

  private long refid = 0L;

  /***************************************************************************
   * 
   * constructor
   * 
   **************************************************************************/
  public RevisionData(String pAuthor, String pAuthorAbbr, String pEdit,
      String pDateTime, long pRefid) {
    super();

    author = pAuthor;
    authorabbr = pAuthorAbbr;
    edit = pEdit;
    // The string form is converted once here with Utility.makeDTTMFromRFCDate. The other
    // constructor takes the packed value as it is.
    datetime = Utility.makeDTTMFromRFCDate(pDateTime);
    refid = pRefid;
  }

  public RevisionData(String pAuthor, String pAuthorAbbr, String pEdit,
      int pDateTime, long pRefid) {
    super();

    author = pAuthor;
    authorabbr = pAuthorAbbr;
    edit = pEdit;
    datetime = pDateTime;
    refid = pRefid;
  }

  /***************************************************************************
   * 
   * methods
   * 
   **************************************************************************/
  public RevisionData copy() {
    // Uses the int constructor, so the packed date-time is passed through without parsing again.
    // setRefid on the copy leaves this object unchanged.
    return new RevisionData(getAuthor(), getAuthorabbr(), getEdit(),
        getDatetime(), getRefid());
  }

  // GETTER
  public final String getAuthor() {
    return author;
  }

  public final String getAuthorabbr() {
    return authorabbr;
  }

  public final int getDatetime() {
    return datetime;
  }

  public final String getEdit() {
    return edit;
  }

  public final String getEditString() {
    // A null, empty or whitespace-only edit, such as "  ", gives "none".
    return (edit == null || edit.trim().length() == 0 ? "none" : edit);
  }

  public final long getRefid() {
    return refid;
  }

  /**
   * refid is the only field that can change after construction.
   */
  public final void setRefid(long refid) {
    this.refid = refid;
  }

  public String toString() {
    // Example: edit "ins" with refid 3 gives "ins:3", and a null edit gives "null:3".
    return edit + ":" + refid;
  }
}
