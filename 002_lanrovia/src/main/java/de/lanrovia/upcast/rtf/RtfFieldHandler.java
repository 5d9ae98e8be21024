package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.Element;

/**
 * Reads the instruction of a field of one type and tells the field (RtfField) how to render it.
 * evaluate returns the kind of rendering that RtfField switches on: 0 use the field result,
 * 1 generated-text mark with getResultText, 2 and 9 a floater, 3 replace with getResultElement,
 * 4 link to getResultText, 6 a symbol character. The base keeps the whole instruction as a
 * generated-text mark. Handlers override one of evaluate, resolve, processField, convert,
 * process or writeDropdown.
 */
public class RtfFieldHandler extends RtfDestination {

  private RtfField field;
  private String fieldType;
  private String instruction;

  protected Element resultElement = null;
  protected Element element = null;
  protected String resultText = null;
  protected String resolvedText = null;
  protected String path = null;
  protected String fieldCode = null;
  protected RtfField fieldInfo = null;
  protected int formTypeCode = 0;
  protected int frameNumber = -1;

  public RtfFieldHandler(RtfField field, RtfImporter importer, String fieldType, String instruction) {
    super(importer);
    this.field = field;
    this.fieldType = fieldType;
    this.instruction = instruction;
  }

  public int evaluate(DomHelper dom) throws UpcastException {
    return resolve(dom);
  }

  public int resolve(DomHelper dom) throws UpcastException {
    return processField(dom);
  }

  public int processField(DomHelper dom) throws UpcastException {
    return convert(dom);
  }

  public int convert(DomHelper dom) throws UpcastException {
    return process(dom);
  }

  public int process(DomHelper dom) throws UpcastException {
    return writeDropdown(dom);
  }

  public int writeDropdown(DomHelper dom) throws UpcastException {
    resultText = instruction;
    return 1;
  }

  public String getResultText() {
    return resultText != null ? resultText : (resolvedText != null ? resolvedText : fieldCode);
  }

  /** the text of an index entry field, which is its result text */
  public String getEntryText() {
    return getResultText();
  }

  public Element getResultElement() {
    return resultElement != null ? resultElement : element;
  }

  public int getFrameNumber() {
    return frameNumber;
  }

  public RtfField getFieldInfo() {
    return field;
  }

  protected RtfField createFieldInfo() {
    return field;
  }

  public String getFieldKeyword() {
    return fieldType;
  }

  public String getInstruction() {
    return instruction;
  }

  public String getFieldCommand() {
    return instruction;
  }

  public String getArguments() {
    return instruction;
  }

  protected RtfImporter getSourceInfo() {
    return getImporter();
  }
}
