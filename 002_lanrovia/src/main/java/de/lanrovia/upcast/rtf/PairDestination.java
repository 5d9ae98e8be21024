/*
 * Reads two strings from the stream: a type-322 token yields the first and a type-323 token the
 * second, each read by a temporary RtfTextDest that parses the following group. When the first
 * string is "pib", type 323 instead hands control to a ShapeDestination child and no second string
 * is kept. getPair returns a Pair only when both strings were read, otherwise null.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;

public class PairDestination extends RtfDestination {
    
    private String first = null;
    private String second = null;
    
    public PairDestination(RtfImporter importer) {
        super(importer);
    }
    
    @Override
    public boolean processToken(RtfToken t) throws UpcastException {
        RtfTextDest tmpDst;
        
        switch (t.getType()) {
            case 4:
                level++;
                break;
            case 5:
                level--;
                // A level below 1 means the group opened by type 321 has closed; returning false
                // ends this destination.
                if (level < 1) {
                    trace("<<");
                    return false;
                }
                break;
            case 321:
                level = 1;
                trace(">>");
                break;
            case 322:
                // the group that \sn opens; parse hands its closing brace back to this destination
                level++;
                tmpDst = new RtfTextDest(getImporter());
                tmpDst.parse(t);
                first = tmpDst.getValue();
                break;
            case 323:
                // Expects a type-322 token to have set first beforehand.
                if (first.equals("pib")) {
                    setChild(new ShapeDestination(getImporter()));
                    return passToChild(t);
                } else {
                    level++;
                    tmpDst = new RtfTextDest(getImporter());
                    tmpDst.parse(t);
                    second = tmpDst.getValue();
                    
                }
                break;
            default:
                if (t.isDestination()) {
                    setChild(new UnknownDestination(getImporter()));
                    return passToChild(t);
                }
        }
        return true;
    }
    
    public Pair getPair() {
        if (first != null && second != null) {
            return new Pair(first, second);
        } else {
            return null;
        }
    }
}
