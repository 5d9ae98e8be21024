package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Utility;

/**
 * HYPERLINK field: the instruction "target" \l "anchor" \o "tooltip" gives a link (kind 4) whose
 * text has the components target#anchor, tooltip, target and anchor.
 */
public class RtfHyperlinkField extends RtfFieldHandler {

  public RtfHyperlinkField(RtfField field, RtfImporter importer, String fieldType, String instruction) {
    super(field, importer, fieldType, instruction);
  }

  @Override
  public int evaluate(DomHelper dom) {
    resultText = parseLink(getInstruction());
    return 4;
  }

  /**
   * Quoted text keeps its spaces, and a backslash in quotes escapes the next character; outside
   * quotes \l starts the anchor, \o the tooltip, and any other switch drops what follows it.
   */
  protected String parseLink(String in) {
    StringBuffer target = new StringBuffer();
    StringBuffer anchor = new StringBuffer();
    StringBuffer tooltip = new StringBuffer();
    StringBuffer current = target;
    boolean quoted = false;
    boolean skipping = false;
    for (int i = 0; i < in.length(); i++) {
      char c = in.charAt(i);
      if (quoted) {
        if (c == '"') {
          quoted = false;
        }
        else {
          if (c == '\\' && i + 1 < in.length()) {
            c = in.charAt(++i);
          }
          if (!skipping) {
            current.append(c);
          }
        }
      }
      else if (c == '"') {
        quoted = true;
      }
      else if (c == '\\' && i + 1 < in.length()) {
        char sw = in.charAt(++i);
        skipping = false;
        if (sw == 'l') {
          current = anchor;
        }
        else if (sw == 'o') {
          current = tooltip;
        }
        else {
          skipping = true;
        }
      }
      else if (c != ' ' && !skipping) {
        current.append(c);
      }
    }
    String t = target.toString().trim();
    String a = anchor.toString().trim();
    return Utility.setMangledComponent(Utility.setMangledComponent(Utility.setMangledComponent(
        Utility.setMangledComponent("", 0, a.length() > 0 ? t + "#" + a : t), 1, tooltip.toString()),
        2, t), 3, a);
  }
}
