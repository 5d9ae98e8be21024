package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.Element;

/**
 * This class performs the parsing of RTF field types' parameters and files a
 * suggestion to the field processor, what is the equvialent of the field in an
 * abstract notation.
 */
public class RTFFieldInstHandler extends RTFDestination {

    /**
     * These are the processing kinds returned by parseInstruction and switched on by
     * RTFFieldInstDest at the end of the \fldinst group.
     */
    public static final int kUseFieldResult = 0;

    public static final int kGentextMarkup = 1;

    public static final int kSurroundTag = 2;

    public static final int kReplaceWithTag = 3;

    public static final int kSurroundTagURLLink = 4;

    public static final int kSurroundTagRefLink = 5;

    public static final int kSymbolCharacter = 6;

    /**
     * kReplaceWithTag and kSurroundElement read resultElement. kSurroundTag and kSurroundTagTOC
     * read resultKind and resultSurroundSubDoc.
     */
    public static final int kSurroundElement = 7;

    public static final int kSurroundTagTOC = 9;

    /**
     * Also the starting value before any handler runs; it drops the field result.
     */
    public static final int kDiscard = 10;

    /** the instruction as a whole indicating the full field semantics. */
    private String instruction = "";

    /** the type of the current instruction */
    private String type = "";

    /** the field instruction this field instruction handler is a child of */
    private RTFFieldInstDest parent = null;

    /** the result after parsing this field's instruction */
    protected Element resultElement = null;

    /**
     * the result of the field parsing, a simple text converted into a string
     */
    protected String resultKind = null;

    /** a subdoc to surround the field result with */
    protected int resultSurroundSubDoc = -1;

    /**
     * create a new field instruction handler for this destination.
     */
    public RTFFieldInstHandler(RTFFieldInstDest parent, RtfImporter filter, String type, String instruction) {
        super(filter);
        this.instruction = instruction;
        this.type = type;
        this.parent = parent;
    }

    /**
     * overrideable: parse the instruction of a field with a prescribed type and
     * determine how to process this field in place.
     * 
     * @param doc
     *            the document we're working on
     * @return the type of translation (one of the k* constants above) that most
     *         adequately applies to this field.
     * @throws UpcastException
     *             on unrecoverable errors.
     */
    public int parseInstruction(UpcastDocument doc) throws UpcastException {
        // Base behaviour: the whole instruction becomes the kind of a gentext mark, so an unknown
        // field's parameters are kept verbatim.
        resultKind = instruction;
        return kGentextMarkup;
    }

    /** @return the element generated */
    public Element getElement() {
        // Null unless a subclass sets it.
        return resultElement;
    }

    /** @return the kind (i.e. type name) of the element contained */
    public String getKind() {
        return resultKind;
    }

    /** @return a subdoc to surround the field reulst with */
    public int getSurroundSubDocType() {
        // -1, meaning no subdoc, unless a subclass sets it.
        return resultSurroundSubDoc;
    }

    /** @return the instruction */
    public String getInstruction() {
        return instruction;
    }

    /** @return the type */
    protected String getType() {
        return type;
    }

    /** @return the parent field instruction's parser */
    protected RTFFieldInstDest getParentFieldInstruction() {
        return parent;
    }

}
