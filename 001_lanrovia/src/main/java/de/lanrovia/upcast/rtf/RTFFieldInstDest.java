package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;

import org.w3c.dom.Element;

/**
 * RTF field instruction destination. Parses field instructions and invokes
 * RTFFieldInstHandler instances to process them in a type-specific manner. The
 * field instruction is collected until the FldInst destination is closed, then
 * it is evaluated.
 * 
 * This also means that this class is responsible for decoding the *parameters*
 * of the field instruction.
 */
public class RTFFieldInstDest extends RTFDestination {

    /**
     * while traversing the field instruction, this indicates that we are in the
     * field type's name
     */
    protected boolean parsingFieldType = false;

    /**
     * while traversing the field instruction, this indicates that we are past
     * the field type's name and are now in the field instruction's parameters.
     */
    protected boolean parsingFieldInstruction = false;

    protected boolean doHierarchyClose = false;

    /**
     * the field instruction buffer
     */
    protected StringBuffer fieldInstruction = new StringBuffer();

    /**
     * the field's type (text content of the field instruction until the first
     * space character)
     */
    protected String fieldType = new String("");

    /** the field's description (field instruction without the field type) */
    protected String fieldDescription = new String("");

    /** wether the field's result should be suppressed */
    public boolean discardFieldResult = false;

    /** wether this is a symbol character */
    public boolean isSYMBOL = false;

    /** the symbol character, 0xffff if none */
    public char symbolCharacter = 0xffff;

    /** the symbol font, if symbolFont != null */
    public String symbolFont = null;

    /** the symbol font size */
    public int symbolFontSize = 24;

    /**
     * wether to handle a field result, ie. this field has no surrounding field
     */
    public boolean doHandleFieldResult = false;

    /** the nestingLevel of this field */
    protected int nestingLevel = 0;

    /**
     * the subdoc type to close after ending this field's field result. If -1,
     * don't close a subdoc. The close request is dispatched by the parent
     * field after its field result destination is finished.
     */
    protected int subDocToClose = -1;

    /**
     * @see #subDocToClose
     */
    protected Element surroundingElementToClose = null;

    /**
     * if during parsing of this destination a form field destination comes in,
     * this field stores the destination's data
     */
    protected RTFFormFieldDest theFormField = null;

    /**
     * if this field instruction is child of a field, store that field for
     * detecting embedded fields
     */
    protected RTFFieldDest parentField = null;

    /**
     * the handler which handles the previously read field instruction. Stored
     * for post processing the \fldrslt of the field evaluation
     */
    protected RTFFieldInstHandler theHandler = null;

    /**
     * symbolFontSize starts at the root's default font size. theFormField is never null, even
     * without \ffdata.
     */
    protected RTFFieldInstDest(RtfImporter filter, RTFFieldDest parent, int nestingLevelInit) {
        super(filter);
        nestingLevel = nestingLevelInit;
        symbolFontSize = getRootDestination().getDefaultFontSize();
        theFormField = new RTFFormFieldDest(getFilter());
        parentField = parent;
    }

    @Override
    public boolean handleRTFToken(RtfToken token) throws UpcastException {
        char c;
        switch (token.getControlWord()) {
        /** generic destination start */
        case 4: {
            // A failure while copying the current style is ignored. The level and the start event
            // are still recorded.
            try {
                RTFStyle current = peekStyle();
                pushStyle(new RTFStyle(getFilter(), current));
            } catch (Exception e) {
            }
            curNestingLevel++;
            getTreeBuilder().tell(4);
            break;
        }

        /** generic destination end */
        case 5: {
            curNestingLevel--;
            popStyle();
            getTreeBuilder().tell(5);
            // The level is below 1 only at the closing brace of the \fldinst group. At that point
            // the type and description are complete and get dispatched.
            if (curNestingLevel < 1) {
                // ok, now we have all together. The fieldType
                // is in fieldType, the field instruction in
                // fieldDescription.
                fieldDescription = fieldDescription.trim();

                // Stays kDiscard when the type is blank and no handler is created.
                int fieldProcType = RTFFieldInstHandler.kDiscard;
                // Paired with enterFieldInst, which was called when the group opened.
                getFilter().rtfPictDestHelper.leaveFieldInst();
                if (getLogger().isDebugEnabled()) {
                    getLogger().detail("fieldType=" + fieldType + "  fieldDescription=" + fieldDescription);
                }

                // Type names match exactly and case-sensitively.
                if (fieldType.equals("SYMBOL")) {
                    theHandler = new RTFFHdlrSYMBOL(this, getFilter(), fieldType, fieldDescription);
                    fieldProcType = theHandler.parseInstruction(getDoc());
                } else if (fieldType.equals("TOC")) {
                    theHandler = new RTFFHdlrTOC(this, getFilter(), fieldType, fieldDescription);
                    fieldProcType = theHandler.parseInstruction(getDoc());
                } else if (fieldType.equals("REF")) {
                    theHandler = new RTFFHdlrREF(this, getFilter(), fieldType, fieldDescription);
                    fieldProcType = theHandler.parseInstruction(getDoc());
                } else if (fieldType.equals("PAGEREF")) {
                    theHandler = new RTFFHdlrREF(this, getFilter(), fieldType, fieldDescription);
                    fieldProcType = theHandler.parseInstruction(getDoc());
                } else if (fieldType.equals("NOTEREF")) {
                    theHandler = new RTFFHdlrREF(this, getFilter(), fieldType, fieldDescription);
                    fieldProcType = theHandler.parseInstruction(getDoc());
                } else if (fieldType.equals("HYPERLINK")) {
                    theHandler = new RTFFHdlrHYPERLINK(this, getFilter(), fieldType, fieldDescription);
                    fieldProcType = theHandler.parseInstruction(getDoc());
                } else if (fieldType.equals("INCLUDEPICTURE")) {
                    // Paired with leaveFieldINCLUDEPICTURE in RTFFieldDest at the end of the
                    // field.
                    getFilter().rtfPictDestHelper.enterFieldINCLUDEPICTURE();

                    boolean doInlineReferencedImages = getFilter().getParameterBoolean("InlineReferencedImages", false);

                    theHandler = new RTFFHdlrINCLUDEPICTURE(this, getFilter(), fieldType, fieldDescription);
                    fieldProcType = theHandler.parseInstruction(getDoc());

                    // The handler still runs, but with InlineReferencedImages set the field result
                    // is kept instead.
                    if (doInlineReferencedImages) {
                        fieldProcType = RTFFieldInstHandler.kUseFieldResult;
                    }
                } else if (fieldType.equals("FORMTEXT")) {
                    theHandler = new RTFFHdlrFORMTEXT(this, getFilter(), fieldType, fieldDescription);
                    fieldProcType = theHandler.parseInstruction(getDoc());
                } else if (fieldType.equals("FORMCHECKBOX")) {
                    theHandler = new RTFFHdlrFORMCHECKBOX(this, getFilter(), fieldType, fieldDescription);
                    fieldProcType = theHandler.parseInstruction(getDoc());
                } else if (fieldType.equals("FORMDROPDOWN")) {
                    theHandler = new RTFFHdlrFORMDROPDOWN(this, getFilter(), fieldType, fieldDescription);
                    fieldProcType = theHandler.parseInstruction(getDoc());
                } else if (fieldType.equals("INDEX")) {
                    theHandler = new RTFFHdlrINDEX(this, getFilter(), fieldType, fieldDescription);
                    fieldProcType = theHandler.parseInstruction(getDoc());
                } else if (fieldType.trim().equals("")) {
                    fieldProcType = RTFFieldInstHandler.kDiscard;
                } else {
                    // Unknown types fall back to the base handler, which yields gentext markup.
                    theHandler = new RTFFieldInstHandler(this, getFilter(), fieldType, fieldDescription);
                    fieldProcType = theHandler.parseInstruction(getDoc());
                }

                // Only a top-level field acts on its kind. A nested field's result is always
                // dropped, and its instruction text is folded into the enclosing instruction.
                if (getNestingLevel() == 0) {
                    // Inside another field's result, every field keeps its own result whatever its
                    // kind.
                    if (getFilter().isInFieldResult()) {
                        fieldProcType = RTFFieldInstHandler.kUseFieldResult;
                    }
                    switch (fieldProcType) {
                    case RTFFieldInstHandler.kUseFieldResult: {
                        // nothing to do at this point
                        break;
                    }
                    // Type and kind are joined by U+EEEE into one property value. For an AUTHOR
                    // field with description x, the base handler gives AUTHOR, then U+EEEE, then
                    // x.
                    case RTFFieldInstHandler.kGentextMarkup: {
                        // set the gentext tag after leaving the current
                        // element
                        peekStyle().setPropertyString(peekStyle().getCharacterProperties(), "_gentext",
                                fieldType + new Character('\ueeee').toString()
                                        + theHandler.getKind());
                        break;
                    }
                    case RTFFieldInstHandler.kDiscard: {
                        discardFieldResult = true;
                        break;
                    }
                    case RTFFieldInstHandler.kReplaceWithTag: {
                        // INCLUDEPICTURE keeps its result. RTFFieldDest later replaces the field
                        // with the element, unless the picture helper has left it.
                        if (fieldType.equals("INCLUDEPICTURE")) {
                            // keep the field result so that images are
                            // embedded whenever possible
                            discardFieldResult = false;
                            break;
                        }
                        // The element is emitted in place and the result is dropped.
                        getTreeBuilder().tell(18, theHandler.getElement());
                        discardFieldResult = true;
                        break;
                    }
                    case RTFFieldInstHandler.kSurroundTagTOC:
                    case RTFFieldInstHandler.kSurroundTag: {
                        getTreeBuilder().tell(43, theHandler.getKind());
                        // Remembered so that RTFFieldDest closes this subdoc after the field
                        // result.
                        subDocToClose = theHandler.getSurroundSubDocType();
                        getTreeBuilder().tell(22, "floater", new Integer(subDocToClose));
                        break;
                    }
                    case RTFFieldInstHandler.kSurroundTagURLLink: {
                        peekStyle().setPropertyString(peekStyle().getCharacterProperties(), "_link", theHandler.getKind());
                        break;
                    }
                    case RTFFieldInstHandler.kSurroundTagRefLink: {
                        peekStyle().setPropertyString(peekStyle().getCharacterProperties(), "_ref", theHandler.getKind());
                        break;
                    }
                    case RTFFieldInstHandler.kSymbolCharacter: {
                        // The handler's kind is a one-character string. The casts assume the
                        // handler returning kSymbolCharacter is an RTFFHdlrSYMBOL. Its size, 12
                        // unless \s was given, replaces the default set in the constructor.
                        symbolCharacter = theHandler.getKind().charAt(0);
                        symbolFont = ((RTFFHdlrSYMBOL) theHandler).getFontName();
                        symbolFontSize = ((RTFFHdlrSYMBOL) theHandler).getFontSize();
                        break;
                    }
                    case RTFFieldInstHandler.kSurroundElement: {
                        RTFTreeBuilder builder = getTreeBuilder();
                        Element surroundElement = theHandler.getElement();
                        // This kind always uses subdoc 16, not the handler's surround type.
                        subDocToClose = 16;
                        builder.tell(22, surroundElement, new Integer(subDocToClose));
                        break;
                    }
                    }
                } else {
                    // Nested fields never produce a result of their own.
                    discardFieldResult = true;
                }

                logNesting("<<");
                return false;
            }
            break;
        }

        /** nested field inside the field instruction */
        case 111: {
            // The nested field is parsed to its end here. Its constructor puts it one level
            // deeper, and it is linked to the enclosing field rather than to this instruction.
            RTFFieldDest nestedField = new RTFFieldDest(getFilter(), parentField, getNestingLevel());
            nestedField.processWholeDestination(token);
            String nestedInstruction;
            if (nestedField.getFieldType().equals("HYPERLINK")) {
                // For HYPERLINK, the result text is appended as a \d argument after passing
                // through Utility.escapeCharacters for backslash, quote and braces.
                nestedInstruction = nestedField.getFieldInstruction() + " \\d \""
                        + Utility.escapeCharacters(nestedField.getFieldResult().getAsText(), "\\\"{}", 0) + "\"";
            } else {
                nestedInstruction = nestedField.getFieldInstruction();
            }
            // Nested fields appear between unescaped braces, so a nested PAGE with no instruction
            // adds "{ PAGE  }". Literal braces typed in the instruction are stored as \{ and \},
            // which keeps the two distinguishable.
            fieldDescription += "{ " + nestedField.getFieldType().trim() + " " + nestedInstruction.trim() + " }";
            return true;
        }

        /** incoming character: add to field instruction buffer */
        case 6:
            c = (char) token.getControlWordValue();
            // Text inside a deleted revision (_del) is ignored.
            if (peekStyle().containsPropertyDeep(peekStyle().getCharacterProperties(), "_del")) {
                // we are in a deleted text area. All characters herein
                // should be ignored
            } else {
                // ok, so we are in a rising edge of field type detection
                if (!parsingFieldType && !parsingFieldInstruction) {
                    // Leading spaces are skipped; the first non-space character starts the type.
                    if (c != ' ') {
                        parsingFieldType = true;
                    }
                }

                // The first space after the type ends it and is not stored. Later spaces go into
                // the description, so ` HYPERLINK  "x"` gives type HYPERLINK and description `
                // "x"` before trimming.
                if ((c == ' ') && parsingFieldType) {
                    parsingFieldType = false;
                    parsingFieldInstruction = true;
                    break;
                }

                // Once the description has started, parsing never returns to the type.
                if (parsingFieldInstruction) {
                    if (c == '{') {
                        fieldDescription += "\\{";
                    } else if (c == '}') {
                        fieldDescription += "\\}";
                    } else {
                        fieldDescription += c;
                    }
                    break;
                }

                if (parsingFieldType) {
                    fieldType += c;
                }
            }
            break;

        /** fldinst {} field instruction */
        case 112: {
            // The level is set rather than incremented, so the matching closing brace ends the
            // destination. The pushed style is made plain for the instruction text.
            curNestingLevel = 1;
            logNesting(">>");
            pushStyle(new RTFStyle(getFilter(), peekStyle()));
            getTreeBuilder().tell(4);
            peekStyle().makePlain();
            // Only a top-level field may produce its result.
            doHandleFieldResult = nestingLevel == 0;
            getFilter().rtfPictDestHelper.enterFieldInst();
            break;
        }

        /** fldprivate {} */
        case 343: {
            // \fldprivate suppresses the field result.
            doHandleFieldResult = false;
            break;
        }

        /** ffdata: form field data */
        case 650: {
            // Replaces the empty form field created in the constructor.
            theFormField = new RTFFormFieldDest(getFilter());
            setChildDestination(theFormField);
            theFormField.processWholeDestination(token);
            setChildDestination(null);
            break;
        }

        case 340:
        case 1076: {
            RTFBkmkstartDest bookmarkStart = new RTFBkmkstartDest(getFilter());
            // The token is re-dispatched so that the child bookmark destination receives it.
            setChildDestination(bookmarkStart);
            return dispatchRTFToken(token);
        }

        case 341:
        case 1077: {
            RTFBkmkendDest bookmarkEnd = new RTFBkmkendDest(getFilter());
            setChildDestination(bookmarkEnd);
            return dispatchRTFToken(token);
        }

        default:
            // this could be a destination we do not support. Handle it
            if (token.getIsDestination()) {
                RTFDestination dest = new RTFUnknownDest(getFilter());
                setChildDestination(dest);
                return dispatchRTFToken(token);
            } else {
                // Other control words update the current style. A true return is reported to the
                // tree builder as event 36.
                if (peekStyle().handleRTFToken(token)) {
                    RTFTreeBuilder builder = getTreeBuilder();
                    builder.tell(36);
                }
            }
            break;
        }
        return true;
    }

    /**
     * @return the nesting level of this field destination (0 means a simple,
     *         top-level field, more than 0 means a field inside the field's
     *         field instruction of some other field).
     */
    protected int getNestingLevel() {
        return nestingLevel;
    }

    /**
     * @return the symbol character. Valid only for SYMBOL instructions.
     */
    public char getSymbolCharacter() {
        return symbolCharacter;
    }

    /**
     * @return the symbol character's font. Valid only for SYMBOL instructions.
     */
    public String getSymbolFont() {
        // Fallback order: the \f font name from SYMBOL, then the current style's font, then Times.
        String result = symbolFont;
        if (result == null) {
            result = peekStyle().getFontName();
        }
        if (result == null) {
            result = "Times";
        }
        return result;
    }

    /**
     * @return the symbol character's font size. Valid only for SYMBOL instructions.
     */
    public int getSymbolFontSize() {
        int result = symbolFontSize;
        return result;
    }

    /**
     * @return the type of the parsed field, or an empty string if none could be
     *         parsed.
     */
    public String getFieldType() {
        return fieldType;
    }

    /** get the field instruction */
    public String getFieldInstruction() {
        return fieldDescription;
    }

    /**
     * @return my parent field, or null
     */
    public final RTFFieldDest getParentField() {
        return parentField;
    }

    /**
     * @return true, if this field's result should be generated
     */
    public boolean getHandleFieldResult() {
        // False for any nested field, after \fldprivate, and when the result was discarded.
        return doHandleFieldResult && !discardFieldResult && (nestingLevel == 0);
    }

    /**
     * @return the element surrounding this field, if it is to be closed after
     *         the field destination is finished.
     */
    public Element getSurroundingElementToClose() {
        return surroundingElementToClose;
    }

    /**
     * @return the type of subdocument to be closed after the end of this
     *         fielt's field result. If -1 is returned, nothing needs to be
     *         closed.
     */
    public int getSubDocToClose() {
        return subDocToClose;
    }

    /**
     * @return the embedded form field data from this field instruction, if any.
     */
    public RTFFormFieldDest getFormField() {
        return theFormField;
    }

    /**
     * dispatch a replace-with-tag action to the tree listener
     */
    public Element doReplaceWithTag() {
        // A failed emit is logged with the position as message -48. The element is returned either
        // way.
        try {
            RTFTreeBuilder builder = getTreeBuilder();
            builder.tell(18, theHandler.getElement());
        } catch (UpcastException ex) {
            getLogger().message(-48,
                new Object[] { getFilter().makePositionString() });
        }
        return theHandler.getElement();
    }
}
