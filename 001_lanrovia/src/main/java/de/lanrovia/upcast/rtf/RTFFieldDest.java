package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * RTF field. This class is responsible for collecting the field information
 * (instruction and result) and discarding the result if needed
 */
public class RTFFieldDest extends RTFDestination {

    protected boolean doHandleFieldResult = true;

    public boolean discardFieldResult = false;

    protected int nestingLevel = 0;

    protected RTFFieldInstDest fieldInstDest = null;

    protected RTFFldrsltDest fieldResultDest = null;

    protected RTFFieldDest parentField = null;

    /** a new field dest in top level */
    protected RTFFieldDest(RtfImporter filter) {
        super(filter);
    }

    /** a new field dest in any nesting level */
    protected RTFFieldDest(RtfImporter filter, RTFFieldDest parent, int parentNestingLevel) {
        super(filter);
        parentField = parent;
        // A field found inside another field's instruction is one level deeper than that field.
        nestingLevel = parentNestingLevel + 1;
    }

    /**
     * interpret incoming RTF tokens
     */
    @Override
    public boolean handleRTFToken(RtfToken token) throws UpcastException {
        switch (token.getControlWord()) {
        /** generic destination start */
        case 4: {
            // A failure while copying the current style is ignored. The level and the tree-builder
            // start are still recorded.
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
            // The level falls below 1 only at the brace that closes the group \field opened. The
            // marker is emitted before the style pop and the end event, so it stays inside the
            // field.
            if (curNestingLevel < 1) {
                // emit the private-use marker character at the end of the field
                RTFTreeBuilder builder = getTreeBuilder();
                builder.tell(11, new Character((char) 0xE001));
            }
            popStyle();
            getTreeBuilder().tell(5);
            if (curNestingLevel < 1) {
                // if we have an INCLUDEPICTURE that is not left by the picture
                // helper and not nested in another INCLUDEPICTURE, replace it
                // with its element.
                if (getFieldType().equals("INCLUDEPICTURE")) {
                    if (!getFilter().rtfPictDestHelper.leaveFieldINCLUDEPICTURE()) {
                        if (!getAncestorFieldTypes().contains("INCLUDEPICTURE")) {
                            Element el = fieldInstDest.doReplaceWithTag();
                            getFilter().rtfPictDestHelper.attributeNode(el);
                        }
                    }
                }
                logNesting("<<");
                // Returning false ends this destination.
                return false;
            }
            break;
        }

        /** start of field */
        case 111: {
            logNesting(">>");
            // The level is set rather than incremented: \field starts the count at 1, so the
            // matching closing brace ends the field.
            curNestingLevel = 1;
            try {
                RTFStyle current = peekStyle();
                pushStyle(new RTFStyle(getFilter(), current));
            } catch (Exception e) {
            }
            getTreeBuilder().tell(4);
            break;
        }

        /** fldinst {} field instruction */
        case 112: {
            // The instruction shares this field's level. Fields nested inside it get one more.
            fieldInstDest = new RTFFieldInstDest(getFilter(), this, getNestingLevel());
            setChildDestination(fieldInstDest);
            // The same token is passed on so that the child runs its own \fldinst setup.
            return fieldInstDest.dispatchRTFToken(token);
        }

        /** fldrslt {} field result */
        case 113: {
            fieldResultDest = new RTFFldrsltDest(getFilter(), this);
            setChildDestination(fieldResultDest);
            // The result group is consumed completely before this returns, so the subdoc opened by
            // the instruction can be closed right after it.
            getChildDestination().processWholeDestination(token);
            setChildDestination(null);
            // -1 means the instruction opened no subdoc.
            if (fieldInstDest.getSubDocToClose() != -1) {
                getTreeBuilder().tell(23, new Integer(fieldInstDest.getSubDocToClose()));
            }
            return true;
        }

        /** fldprivate */
        case 343: {
            doHandleFieldResult = false;
            break;
        }

        default:
            // this could be a destination we do not support. Handle it
            if (token.getIsDestination()) {
                // The token is re-dispatched so that the new child receives its own opening word.
                RTFDestination dest = new RTFUnknownDest(getFilter());
                setChildDestination(dest);
                return dispatchRTFToken(token);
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
     * @return the type of the parsed field, or "_UNKNOWN_TYPE_" if none could
     *         be parsed.
     */
    public String getFieldType() {
        // This fallback applies when no \fldinst was read and fieldInstDest is still null.
        try {
            return fieldInstDest.getFieldType();
        } catch (Exception e) {
            return "_UNKNOWN_TYPE_";
        }
    }

    /** get the field instruction */
    public String getFieldInstruction() {
        try {
            return fieldInstDest.getFieldInstruction();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @return a field result destination
     */
    public RTFFldrsltDest getFieldResult() {
        return fieldResultDest;
    }

    /**
     * @return the symbol character. Valid only for SYMBOL instructions.
     */
    public char getSymbolCharacter() {
        return fieldInstDest.getSymbolCharacter();
    }

    /**
     * @return the symbol character's font. Valid only for SYMBOL instructions.
     */
    public String getSymbolFontName() {
        return fieldInstDest.getSymbolFont();
    }

    /**
     * @return the symbol character's font size. Valid only for SYMBOL instructions.
     */
    public int getSymbolFontSize() {
        return fieldInstDest.getSymbolFontSize();
    }

    /**
     * @return true, if this field's result should be generated
     */
    public boolean getHandleFieldResult() {
        return fieldInstDest.getHandleFieldResult();
    }

    /**
     * @return my parent field, or null
     */
    protected RTFFieldDest getParentField() {
        return parentField;
    }

    /**
     * @return an ArrayList of the field types of this field's ancestors.
     */
    public ArrayList<String> getAncestorFieldTypes() {
        ArrayList<String> result = new ArrayList<String>();
        RTFDestination current = this;
        // Walks getParent() upwards, nearest ancestor first, and skips non-field destinations.
        // This field's own type is not included.
        while ((current = current.getParent()) != null) {
            if (current instanceof RTFFieldDest) {
                result.add(((RTFFieldDest) current).getFieldType());
            }
        }
        return result;
    }
}
