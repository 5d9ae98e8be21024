/*
 * Collects document metadata as key to (type, value) pairs and renders it as the RTF info group,
 * then a userprops destination, then docvar and template destinations. write first emits the known
 * keys under fixed RTF control words and records each one in a local handled table. Every
 * unrecorded key goes into userprops unless its type matches one of the two reserved type strings.
 * Entries with those reserved types are emitted afterwards as docvar or template groups. The later
 * passes follow Hashtable enumeration order, not insertion order.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.common.Constants;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class DocumentInfo extends RtfElement {
  /**
   * Maps each key to a Pair of (type string, value string); putting an existing key replaces its
   * earlier pair.
   */
  private Hashtable properties;

  public DocumentInfo(RtfDocument doc) throws UpcastException {
    super(doc);
  }

  @Override
  protected void initialize() {
    // The table is created here, and the creator entry is preset as text; putProperty("creator",
    // ...) can overwrite it later.
    properties = new Hashtable();
    putProperty("creator", "text", "upCast RT " +
        Utility.makeVersionString(1895, "1752") + " " +
        "(c) 1999-2014  Example Vendor Ltd");
  }

  @Override
  protected String getDisplayName() {
    return "Documentinfo";
  }

  public void putProperty(String key, String type, String value) {
    properties.put(key, new Pair(type, value));
  }

  private void writeTimestamp(Writer out, String timestamp) throws IOException {
    // The stored value is parsed as an RFC date string and then split into the separate RTF
    // date-time words.
    Calendar cal = Utility.parseRFCDateString(timestamp);
    writeControlWord(out, "yr", cal.get(Calendar.YEAR));
    // Calendar months count from zero, so adding one gives the RTF month: a March timestamp has
    // MONTH 2 and writes mo3.
    writeControlWord(out, "mo", cal.get(Calendar.MONTH) + 1);
    writeControlWord(out, "dy", cal.get(Calendar.DAY_OF_MONTH));
    writeControlWord(out, "hr", cal.get(Calendar.HOUR_OF_DAY));
    writeControlWord(out, "min", cal.get(Calendar.MINUTE));
    writeControlWord(out, "sec", cal.get(Calendar.SECOND));
  }

  private void writeDateProperty(Writer out, String key, String rtfkey, Hashtable handledHash) throws IOException {
    Pair prop;

    // An absent key writes nothing and stays out of handledHash, so it is not counted as handled.
    if ((prop = (Pair) properties.get(key)) != null) {
      openGroup(out);
      writeControlWord(out, rtfkey);
      writeTimestamp(out, (String) prop.second());
      closeGroup(out);
      handledHash.put(key, rtfkey);
    }
  }

  private void writeStringProperty(Writer out, String key, String rtfkey, Hashtable handledHash) throws IOException {
    Pair prop;

    if ((prop = (Pair) properties.get(key)) != null) {
      openGroup(out);
      writeControlWord(out, rtfkey);
      writeText(out, (String) prop.second(), 0);
      closeGroup(out);
      handledHash.put(key, rtfkey);
    }
  }

  private void writeNumberProperty(Writer out, String key, String rtfkey, Hashtable handledHash) throws IOException {
    Pair prop = (Pair) properties.get(key);
    try {
      if (prop != null) {
        // The value must parse as a decimal long; for example "12" writes the control word with
        // 12.
        final long num = Long.parseLong((String) prop.second());
        openGroup(out);
        writeControlWord(out, rtfkey, num);
        closeGroup(out);
        handledHash.put(key, rtfkey);
      }
    } catch (NumberFormatException ex) {
      // A non-numeric value such as "12a" is reported together with its key and written as 0. The
      // key is still marked handled, so it does not reappear among the user properties.
      reportMessage(-130, new Object[]{prop.second(), key});
      openGroup(out);
      writeControlWord(out, rtfkey, 0L);
      closeGroup(out);
      handledHash.put(key, rtfkey);
    }
  }

  @Override
  public void write(Writer out, int kind) throws UpcastException {
    beginRendering();
    // Holds the keys already written as standard info fields; the userprops pass below skips
    // these.
    Hashtable handledHash = new Hashtable();
    Enumeration keys;

    try {
      openGroup(out);
      writeControlWord(out, "info");

      // The info group keeps a fixed order: strings, then dates, then numbers. The doccomment key
      // maps to the RTF word doccomm.
      writeStringProperty(out, "title", "title", handledHash);
      writeStringProperty(out, "subject", "subject", handledHash);
      writeStringProperty(out, "author", "author", handledHash);
      writeStringProperty(out, "manager", "manager", handledHash);
      writeStringProperty(out, "company", "company", handledHash);
      writeStringProperty(out, "operator", "operator", handledHash);
      writeStringProperty(out, "category", "category", handledHash);
      writeStringProperty(out, "keywords", "keywords", handledHash);
      writeStringProperty(out, "comment", "comment", handledHash);
      writeStringProperty(out, "doccomment", "doccomm", handledHash);
      writeStringProperty(out, "hlinkbase", "hlinkbase", handledHash);

      writeDateProperty(out, "creationTime", "creatim", handledHash);
      writeDateProperty(out, "revisionTime", "revtim", handledHash);
      writeDateProperty(out, "lastPrintTime", "printim", handledHash);
      writeDateProperty(out, "lastBackupTime", "buptim", handledHash);

      writeNumberProperty(out, "editingMinutes", "edmins", handledHash);
      writeNumberProperty(out, "numberOfPages", "nofpages", handledHash);
      writeNumberProperty(out, "numberOfWords", "nofwords", handledHash);
      writeNumberProperty(out, "numberOfChars", "nofchars", handledHash);
      writeNumberProperty(out, "numberOfCharsWS", "nofcharsws", handledHash);
      writeNumberProperty(out, "internalID", "id", handledHash);

      closeGroup(out); // end of info
      writeNewline(out);
      openGroup(out);
      writeDestination(out, "userprops");

      // Second pass: each remaining key becomes a propname, proptype and staticval sequence. Keys
      // whose type matches the strings stored under 256 and 257 are excluded here and handled by
      // the third pass.
      keys = properties.keys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        if (handledHash.get(key) == null) {
          Pair prop = (Pair) properties.get(key);
          String type = (String) prop.first();
          if (!type.equals((String) Constants.PropTypeToStringHash.get(new Integer(256))) &&
              !type.equals((String) Constants.PropTypeToStringHash.get(new Integer(257)))) {
            openGroup(out);
            writeControlWord(out, "propname");
            writeText(out, key, 0);
            closeGroup(out);

            // The proptype number written is the same integer used to look up the matching type
            // string. A type matching none of the five still gets its name and value written, but
            // no proptype word.
            if (type.equals((String) Constants.PropTypeToStringHash.get(new Integer(3)))) {
              writeControlWord(out, "proptype", 3L);
            } else if (type.equals((String) Constants.PropTypeToStringHash.get(new Integer(5)))) {
              writeControlWord(out, "proptype", 5L);
            } else if (type.equals((String) Constants.PropTypeToStringHash.get(new Integer(64)))) {
              writeControlWord(out, "proptype", 64L);
            } else if (type.equals((String) Constants.PropTypeToStringHash.get(new Integer(11)))) {
              writeControlWord(out, "proptype", 11L);
            } else if (type.equals((String) Constants.PropTypeToStringHash.get(new Integer(30)))) {
              writeControlWord(out, "proptype", 30L);
            }

            openGroup(out);
            writeControlWord(out, "staticval");
            writeText(out, (String) prop.second(), 0);
            closeGroup(out);
          }
        }
      }
      closeGroup(out);
      writeNewline(out);

      // Third pass over all keys, ignoring handledHash. Entries of the 256 type become docvar
      // groups with the name and value in separate subgroups. Entries of the 257 type become a
      // template group holding only the value.
      keys = properties.keys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        Pair prop = (Pair) properties.get(key);
        String type = (String) prop.first();
        if (type.equals((String) Constants.PropTypeToStringHash.get(new Integer(256))))// document variable
        {
          openGroup(out);
          writeDestination(out, "docvar");
          openGroup(out);
          writeText(out, key, 0);
          closeGroup(out);
          openGroup(out);
          writeText(out, (String) prop.second(), 0);
          closeGroup(out);
          closeGroup(out);
        } else if (type.equals((String) Constants.PropTypeToStringHash.get(new Integer(257))))//template
        {
          openGroup(out);
          writeDestination(out, "template");
          writeText(out, (String) prop.second(), 0);
          closeGroup(out);
        }
      }
      writeNewline(out);
    } catch (IOException ex) {
      throw new UpcastException(ex);
    }
    endRendering();
  }

  @Override
  protected boolean isInline() {
    // Rendered as a block-level element rather than an inline run.
    return false;
  }

  @Override
  protected boolean isBlockLevel() {
    return true;
  }
}
