package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;

public class RTFFHdlrTOC extends RTFFieldInstHandler {

    public RTFFHdlrTOC(RTFFieldInstDest parent, RtfImporter filter, String type, String inst) {
        super(parent, filter, type, inst);
    }

    /**
     * accept a TOC field and interpret it in Upcast's notion
     */
    @Override
    public int parseInstruction(UpcastDocument doc) {
        // the TOC field's parameters are not parsed; the whole instruction is the kind
        resultKind = getInstruction();
        // Subdoc type 15 is opened as a floater by RTFFieldInstDest and closed again by
        // RTFFieldDest after the field result.
        resultSurroundSubDoc = 15;
        return kSurroundTagTOC;
    }
}
