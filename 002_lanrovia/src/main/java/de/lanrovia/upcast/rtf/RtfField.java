/*
 * Parses one RTF field. The instruction characters are split into a field type and a description,
 * and nested fields are inlined into the description. When the closing brace brings the depth
 * below 1, a handler chosen by the type evaluates them. In mode 0 only, the handler's return code
 * decides whether the result becomes a character property, layout commands, a frame or a symbol
 * font setting. The result part is bracketed by the markers ">>" and "<<", and isPlaceholder
 * reports top-level fields whose result still has to be rendered from the result group.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;

import org.w3c.dom.Element;

/**
 * implements a RTF field, such as, Date, Symbol, whatever.
 * The field type and description are collected from the field
 * instructions and handed to a type specific field handler
 * when the field group closes.
 */

public class RtfField extends RtfDestination {
    /** field mode; fields are only evaluated in mode 0 */
    protected int fieldMode = 0;

    /** reading the field type */
    protected boolean inFieldType = false;

    /** reading the field description */
    protected boolean inDescription = false;


    protected boolean dirty = false;

    /** type of field we are parsing */
    protected String fieldType = new String("");

    /** description of the field we are parsing */
    protected String fieldDescription = new String("");

    /** actual result text of field */
    protected StringBuffer rawText = new StringBuffer();

    /**
     * Set once this code has emitted the result itself (result element or generated text), and for
     * every field outside mode 0; isPlaceholder then treats the field as not needing its result
     * shown.
     */
    public boolean resultDone = false;

    /**
     * Set when the result group opens in mode 0 and cleared by token 343; together with resultDone
     * and the mode it decides isPlaceholder.
     */
    public boolean showResult = false;

    public boolean locked = false;


    /** in case of a symbol field, this is the provided separator*/
    public char separator = '\uffff';

    /**
     * Font of a SYMBOL field, taken from the FontMapping handler when it returns code 6; while
     * null, getFontName falls back to the current style's family and then to "Times".
     */
    public String symbolFont = null;

    /**
     * The initial 24 is replaced in both constructors by the state's default font size, and later
     * by the FontMapping size for symbol fields.
     */
    public int symbolSize = 24;


    /** frame number used for framed TOC etc. -1 if this isn't framed. */
    protected int frameNumber = -1;

    protected Element fieldNode = null;

    /**
     * Form field properties, replaced by a freshly parsed handler whenever token 650 arrives;
     * getParagraphProps and getFormField both return this object.
     */
    protected FormFieldHandler paragraphProps = null;

    /**
     * handler of the field being parsed, created when the field group closes
     */
    protected RtfFieldHandler fieldHandler = null;


    /**
     * creates a new RTFField, current style must be set beforehand
     * @param module the importer module
     */
    protected RtfField(RtfImporter module) {
        super(module);
        // getFontSize reports the document's default font size until a symbol field's evaluation
        // sets another.
        symbolSize = getState().getDefaultFontSize();
        paragraphProps = new FormFieldHandler(getModule());
    }


    /**
     * creates a new RTFField, current style must be set beforehand.
     * @param module the importer module
     * @param mode the field mode
     */
    protected RtfField(RtfImporter module, int mode) {
        super(module);
        // Any mode other than 0 marks a nested field: it is parsed, but its evaluation code is not
        // applied and it is marked resultDone when it closes.
        fieldMode = mode;
        symbolSize = getState().getDefaultFontSize();
        paragraphProps = new FormFieldHandler(getModule());
    }


    /**
     * accept some more tokens for the field contents
     */
    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        switch (token.getType()) {

        case 4:
            try {
                // Each nested group gets a child style copied from the current one; a failure to
                // create it is ignored and the depth is still counted, so opening and closing
                // braces stay balanced.
                setChild(new RtfStyle(getModule(), getCurrentStyle()));
            }
            catch (Exception ex) {
            }
            depth++;

            // The group opening is forwarded to the layout as command 4, matched by command 5 when
            // the group closes.
            getLayout().sendCommand(4);
            break;

        case 5:
            depth--;

            // Buffered text is flushed to the layout before the closing command 5 is sent.
            flushText();
            getLayout().sendCommand(5);

            // Only the brace that takes depth below 1 closes the field itself; inner groups just
            // send their close command. The instruction is evaluated once, here.
            if (depth < 1) {
                int skipResult;
                // The description may end in spaces copied from the instruction, e.g. "x y "
                // becomes "x y".
                fieldDescription = fieldDescription.trim();
                skipResult = 0;

                if (getLogger().isDebugEnabled()) {
                    getLogger().detail("fieldType=" + fieldType + "  fieldDescription=" + fieldDescription);
                }

                // Each branch builds a type-specific handler and lets it evaluate type and
                // description against the document helper; the returned code selects what happens
                // below. Types match exactly and case-sensitively, so e.g. "hyperlink" falls
                // through to the generic RtfFieldHandler.
                if (fieldType.equals("SYMBOL")) {
                    fieldHandler = new FontMapping(this, getModule(), fieldType, fieldDescription);
                    skipResult = fieldHandler.evaluate(getEnclosingField());
                }
                else if (fieldType.equals("TOC")) {
                    fieldHandler = new GenericFieldDestination(this, getModule(), fieldType, fieldDescription);
                    skipResult = fieldHandler.evaluate(getEnclosingField());
                }
                else if (fieldType.equals("REF")) {
                    // REF, PAGEREF and NOTEREF share one handler class, which is given the type as
                    // well.
                    fieldHandler = new ReferenceFieldHandler(this, getModule(), fieldType, fieldDescription);
                    skipResult = fieldHandler.evaluate(getEnclosingField());
                }
                else if (fieldType.equals("PAGEREF")) {
                    fieldHandler = new ReferenceFieldHandler(this, getModule(), fieldType, fieldDescription);
                    skipResult = fieldHandler.evaluate(getEnclosingField());
                }
                else if (fieldType.equals("NOTEREF")) {
                    fieldHandler = new ReferenceFieldHandler(this, getModule(), fieldType, fieldDescription);
                    skipResult = fieldHandler.evaluate(getEnclosingField());
                }
                else if (fieldType.equals("HYPERLINK")) {
                    fieldHandler = new HyperlinkField(this, getModule(), fieldType, fieldDescription);
                    skipResult = fieldHandler.evaluate(getEnclosingField());
                }
                else if (fieldType.equals("CITATION")) {
                    fieldHandler = new CitationField(this, getModule(), fieldType, fieldDescription);
                    skipResult = fieldHandler.evaluate(getEnclosingField());
                }
                else if (fieldType.equals("INCLUDEPICTURE")) {
                    // The image field is evaluated with a freshly reset picture helper.
                    getModule().rtfPictDestHelper.reset();
                    boolean inlineImages = getModule().getParameterBoolean("InlineReferencedImages", false);

                    fieldHandler = new ImageField(this, getModule(), fieldType, fieldDescription);
                    skipResult = fieldHandler.evaluate(getEnclosingField());
                    // With the InlineReferencedImages parameter on, the code is forced to 0, so
                    // none of the result actions below run for the picture.
                    if (inlineImages) { // Override...
                        skipResult = 0;
                    }
                }
                else if (fieldType.equals("FORMTEXT")) {
                    fieldHandler = new FormTextDestination(this, getModule(), fieldType, fieldDescription);
                    skipResult = fieldHandler.evaluate(getEnclosingField());
                }
                else if (fieldType.equals("FORMCHECKBOX")) {
                    fieldHandler = new FormCheckboxDest(this, getModule(), fieldType, fieldDescription);
                    skipResult = fieldHandler.evaluate(getEnclosingField());
                }
                else if (fieldType.equals("FORMDROPDOWN")) {
                    fieldHandler = new DropdownFormField(this, getModule(), fieldType, fieldDescription);
                    skipResult = fieldHandler.evaluate(getEnclosingField());
                }
                else if (fieldType.equals("INDEX")) {
                    // INDEX goes to ShapeDest; the final branch handles every other type with the
                    // generic handler.
                    fieldHandler = new ShapeDest(this, getModule(), fieldType, fieldDescription);
                    skipResult = fieldHandler.evaluate(getEnclosingField());
                }
                else {
                    fieldHandler = new RtfFieldHandler(this, getModule(), fieldType, fieldDescription);
                    skipResult = fieldHandler.evaluate(getEnclosingField());
                }

                // Don't update in child fields; it makes no sense
                if (getFieldMode() == 0) {
                    // Inside another field's result the code is forced to 0, so nothing is
                    // applied.
                    if (getModule().isInFieldResult()) {
                        skipResult = 0;
                    }

                    // Codes 1, 4 and 5 store the result text as the character property _gentext,
                    // _link or _ref; 2 and 9 send it as command 43 plus a floater with the
                    // handler's frame number; 3 and 7 emit the result element; 6 configures the
                    // symbol; 8 writes generated text; any other code, including 0, does nothing.
                    switch (skipResult) {
                    case 1:
                        getCurrentStyle().putString(getCurrentStyle().getCharacterProps(), "_gentext", fieldType +
                                new Character('\ueeee').toString() + fieldHandler.getResultText());
                        break;

                    case 6:
                        // Code 6 needs a non-empty result text, whose first character becomes the
                        // separator. The casts below depend on code 6 coming from FontMapping,
                        // which only the SYMBOL branch creates.
                        separator = fieldHandler.getResultText().charAt(0);

                        symbolFont = ((FontMapping) fieldHandler).getFontName();
                        symbolSize = ((FontMapping) fieldHandler).getFontSize();
                        break;

                    case 2:
                        getLayout().sendCommand(43, fieldHandler.getResultText());
                        // The assignment inside the argument also records the frame number that
                        // getFrameNumber returns.
                        getLayout().sendCommand(22, "floater", new Integer(frameNumber = fieldHandler.getFrameNumber()));
                        break;

                    case 4:
                        getCurrentStyle().putString(getCurrentStyle().getCharacterProps(), "_link", fieldHandler.getResultText());
                        break;

                    case 9:
                        getLayout().sendCommand(43, fieldHandler.getResultText());
                        getLayout().sendCommand(22, "floater", new Integer(frameNumber = fieldHandler.getFrameNumber()));
                        break;

                    case 3:
                        // A picture result is left to be rendered from the result group itself, so
                        // resultDone stays false and isPlaceholder can remain true.
                        if (fieldType.equals("INCLUDEPICTURE")) {
                            resultDone = false; // should be rendered now
                            break;
                        }
                        // Other fields emit the handler's element now via command 18 and are
                        // marked done, so they are not reported as placeholders.
                        getLayout().sendCommand(18, fieldHandler.getResultElement());
                        resultDone = true;
                        break;

                    case 5:
                        getCurrentStyle().putString(getCurrentStyle().getCharacterProps(), "_ref", fieldHandler.getResultText());
                        break;

                    case 8:
                        getCurrentStyle().putString(getCurrentStyle().getCharacterProps(), "_gentext", fieldType +
                                new Character('\ueeee').toString() + fieldHandler.getEntryText());

                        // Each character of the type is sent separately as command 11, e.g. type
                        // "XE" yields two commands carrying 'X' and 'E'.
                        for (int i = 0; i < fieldType.length(); i++) {
                            getLayout().sendCommand(11, new Character(fieldType.charAt(i)));
                        }

                        resultDone = true;
                        break;

                    case 7:
                        LayoutContext layout = getLayout();
                        Element contents = fieldHandler.getResultElement();

                        // Code 7 always uses frame number 16 and sends the result element itself
                        // as the frame contents.
                        frameNumber = 16;
                        layout.sendCommand(22, contents, new Integer(frameNumber));
                        break;

                    default:
                        break;
                    }
                }
                else {
                    // Fields outside mode 0 are never turned into output here; marking them done
                    // keeps isPlaceholder false.
                    resultDone = true; // doesn't hurt
                }
                // always issue a marker to throw away contents of a field
                addMarker("<<");
                // Returning false ends this destination after its closing brace.
                return false;
            }
            break;

        case 6: {
            // Instruction characters are split at the first space after the type: e.g. "  REF x y
            // " yields type "REF" and description "x y ". Leading spaces are skipped and the
            // separating space is not kept; the description is trimmed when the field closes.
            char ch = (char) token.getValue();
            if (!inFieldType && !inDescription) // eat leading whitespace
            {
                if (ch != ' ') {
                    inFieldType = true;
                }
            }

            if (ch == ' ' && inFieldType) {
                // read space, we are now moving out of fieldType and into description
                inFieldType = false;
                inDescription = true;
            }
            else if (inDescription) {
                // Braces in the description are stored backslash-escaped, e.g. "{" becomes "\{",
                // which keeps them apart from the unescaped braces around inlined nested fields.
                if (ch == '{') {
                    fieldDescription = fieldDescription + "\\{";
                }
                else if (ch == '}') {
                    fieldDescription = fieldDescription + "\\}";
                }
                else {
                    fieldDescription = fieldDescription + ch;
                }
            }
            else {
                if (inFieldType) {
                    fieldType = fieldType + ch;
                }
            }

            break;
        }

        case 111: {
            // A nested field is read to its end by its own destination in the same mode and
            // inlined as "{ TYPE ARG }", e.g. "{ PAGE  }" when the argument is empty.
            FieldDest childField = new FieldDest(getModule(), getFieldMode());
            childField.parseToken(token); // Read out the child's tokens
            fieldDescription += "{ " + childField.getFieldType().trim() + " " + childField.getFieldArgument().trim() + " }"; // Inline a field
            return true;
        }

        case 112: {
            // The result group starts at depth 1, so its closing brace is the one that ends the
            // field; the ">>" marker is paired with the "<<" added on that close.
            depth = 1;
            addMarker(">>"); // discard text in the beginning

            setChild(new RtfStyle(getModule(), getCurrentStyle()));
            getLayout().sendCommand(4);
            getCurrentStyle().resetToPlain();
            // Only top-level fields show their result; nested fields get false here, and token 343
            // clears the flag for any field.
            showResult = fieldMode == 0; // objects should not render themselves. We do it at the end
            break;
        }

        case 343:
            showResult = false;
            break;

        case 650:
            // A new form field handler replaces the previous one, parses the group starting at
            // this token, and is detached as child afterwards.
            paragraphProps = new FormFieldHandler(getModule());
            setChild(paragraphProps);
            paragraphProps.parseToken(token);
            setChild((RtfDestination) null); // done with this
            break;

        case 340:
            // Bookmark ends and link targets go to their own child destinations, which receive
            // this token first.
            setChild(new BookmarkEndDest(getModule()));
            return forwardToken(token);

        case 341:
            setChild(new WordLinkTargetDestination(getModule()));
            return forwardToken(token);

        default:
            // Unknown destinations are handed to an UnknownDestination child; any other control
            // word goes to the current style, and a change it accepts is reported to the layout as
            // command 36.
            if (token.isDestination()) {
                setChild(new UnknownDestination(getModule()));
                return forwardToken(token);
            }

            if (getCurrentStyle().processToken(token)) {
                getLayout().sendCommand(36);
            }
            break;
        }
        return true;
    }

    /**
     * returns the field mode. Fields are only evaluated in mode zero.
     */
    /** the document helper that the field handlers build the field's nodes with */
    protected DomHelper getEnclosingField() {
        return getDomHelper();
    }

    protected void flushText() {
        getLayout().flushText();
    }

    protected int getFieldMode() {
        return fieldMode;
    }

    /**
     * @return the separator
     */
    public char getSeparator() {
        return separator;
    }

    /**
     * determines the font to draw the field with
     *
     * @return a String containing the name of the font
     */
    public String getFontName() {
        String font = symbolFont;
        if (font == null) {
            font = getCurrentStyle().getFontFamily();
        }
        // The fallbacks apply in order: the symbol font from evaluation, then the current style's
        // family, then "Times".
        if (font == null) {
            font = "Times";
        }
        return font;
    }

    /**
     * returns the font size of the symbol
     */
    public int getFontSize() {
        return symbolSize;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getFieldDescription() {
        return fieldDescription;
    }

    public boolean isPlaceholder() {
        // True for a top-level field whose result group is shown but was not emitted during
        // evaluation, e.g. INCLUDEPICTURE with code 3.
        return showResult && !resultDone && fieldMode == 0;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public FormFieldHandler getParagraphProps() {
        return paragraphProps;
    }

    /**
     * Returns the same object as getParagraphProps.
     */
    public FormFieldHandler getFormField() {
        return paragraphProps;
    }

    public Element getFieldElement() {
        try {
            // Requires that the field has closed, since fieldHandler is only set then. The element
            // is sent to the layout as command 18 on every call, and on failure a message with the
            // current position is logged before the element is returned anyway.
            getLayout().sendCommand(18, fieldHandler.getResultElement());
        }
        catch (UpcastException ex) {
            getLogger().message(-48, new Object[] {getModule().makePositionString()});
        }
        return fieldHandler.getResultElement();
    }
}
