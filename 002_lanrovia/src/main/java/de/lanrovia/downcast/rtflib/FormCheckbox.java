/*
 * Writes a checkbox form field as an RTF field group. The constructor captures the field settings,
 * and write uses them together with the width and height held in the element's group state. The
 * output is a field whose fldinst holds FORMCHECKBOX and a formfield group, followed by an fldrslt
 * group built from the children.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

/**
 * Represents a Form Checkbox
 */
public class FormCheckbox extends InlineRun {
  /**
   * Defaults for type and defaultResult stay in place whenever the constructor receives null for
   * them, so neither is null after construction.
   */
  String type          = "Checkbox";
  String defaultResult = "0";
  String result        = null;
  String name          = null;
  String helpText      = null;
  String statusText    = null;
  boolean protectedForm= false;
  boolean hasListBox   = false;

  /**
   * Constructs a new form checkbox.
   *
   * @param d Document with which the checkbox is associated.
   */
  public FormCheckbox(RtfDocument d, String type, String defaultResult,
                      String result, String helpText, String statusText,
                      boolean protectedForm, boolean hasListBox)
      throws UpcastException {

    super(d);

    if (type          != null) {
      this.type          = type;
    }
    if (defaultResult != null) {
      this.defaultResult = defaultResult;
    }
    // Unlike type and defaultResult, these values are taken as given, null included; null result,
    // help or status text later leaves out the matching keyword or group.
    this.result     = result;
    this.helpText   = helpText;
    this.statusText = statusText;
    this.protectedForm = protectedForm;
    this.hasListBox = hasListBox;
  }


  /***
   * Performs additional initialization.
   */
  @Override
  protected void initialize()
      throws UpcastException {

    replaceCurrentGroup(new CellProperties(getDocument(), this, true));
  }


  /**
   * Returns the tag name to use when displaying this item.
   */
  @Override
  protected String getDisplayName() {
    return "FormCheckbox";
  }


  /**
   * Renders the checkbox field.
   */
  @Override
  public void write(Writer w, int where)
      throws UpcastException {
    beginRendering();

    try {

      writeBoundary(w, where, true);

      // This outer field group stays open through both the instruction and the result and is the
      // last group closed.
      openGroup(w);
      writeFlag(w, "field");
      writeFlag(w, "flddirty");
      writeFlag(w, "fldedit");

      openGroup(w);
      writeKeyword(w, "fldinst");

      openGroup(w);
      writeText(w, "FORMCHECKBOX", 0);
      closeGroup(w);
      openGroup(w);
      writeKeyword(w, "formfield");
      // This group holds every formfield keyword. The three closes after the list end it, then the
      // formfield group, then the fldinst group, in that order.
      openGroup(w);
      writeNumber(w, "fftype", (long) 1);
      if (type != null) {
        openGroup(w);
        writeKeyword(w, "ffname");
        writeText(w, type,
                  0);
        closeGroup(w);
      }
      if (defaultResult != null) {
        writeString(w, "ffdefres", defaultResult);
      }
      if (result != null) {
        writeString(w, "ffres", result);
      }
      // A null help or status text writes ffownhelp or ffownstat as 0 and leaves out the text
      // group.
      if (helpText != null) {
        writeNumber(w, "ffownhelp", (long) 1);
        openGroup(w);
        writeKeyword(w, "ffhelptext");
        writeText(w, helpText,
                  0);
        closeGroup(w);
      } else {
        writeNumber(w, "ffownhelp", (long) 0);
      }
      {
        // MIN_VALUE marks a dimension as not set. getIntOr only probes whether property 34 or 35
        // is present, and a present value is read again through getLengthOr. If only one is set,
        // the other stays MIN_VALUE and max picks the set one: a width of 180 with no height gives
        // round(180 / 10.0) = 18 for ffhps.
        int auto = java.lang.Integer.MIN_VALUE;
        int width = currentGroupState().getIntOr(
            34, auto);
        int height = currentGroupState().getIntOr(
            35, auto);

        if (width != auto) {
          width = currentGroupState().getLengthOr(
              34, auto);
        }
        if (height != auto) {
          height = currentGroupState().getLengthOr(
              35, auto);
        }

        // When neither dimension is set, ffsize 0 and a fixed ffhps of 20 are written.
        if (width == auto && height == auto) {
          writeNumber(w, "ffsize", 0L);
          writeNumber(w, "ffhps", 20L);
        } else {
          writeNumber(w, "ffsize", 1L);
          writeNumber(w, "ffhps",
                      Math.round(Math.max(width, height) / 10.0));
        }
      }
      if (statusText != null) {
        writeNumber(w, "ffownstat", (long) 1);
        openGroup(w);
        writeKeyword(w, "ffstattext");
        writeText(w, statusText,
                  0);
        closeGroup(w);
      } else {
        writeNumber(w, "ffownstat", (long) 0);
      }
      if (protectedForm) {
        writeFlag(w, "ffprot");
      }
      if (hasListBox) {
        writeFlag(w, "ffhaslistbox");
      }
      closeGroup(w);
      closeGroup(w);
      closeGroup(w);

      openGroup(w);
      writeFlag(w, "fldrslt");
      // A checkbox with no children still gets a result, the literal "??".
      if (getLevel() > 0) {
        writeChildren(w, where);
      } else {
        writeText(w, "??", 0);
      }
      closeGroup(w);
      closeGroup(w);

      writeBoundary(w, where, false);

    } catch (IOException e) {
      throw new UpcastException(e);
    }

    endRendering();
  }


}
