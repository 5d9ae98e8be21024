/*
 * Skips an unrecognised group while tracking its depth, and names it after its first control token
 * for the trace output. Two codes are handled even here: a picture token is passed to a
 * PictureDestination, and code 321 reads a name-value pair into an RtfPictDest child when one is
 * found.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class UnknownDestination extends RtfDestination {

    /**
     * Set from the text of the first control token at depth 0; it is used only in the traces.
     */
    String name = null;

    public UnknownDestination(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        int code = token.getCode();
        switch (code)
        {
        case 4:
            groupLevel++;
            break;

        case 5:
            groupLevel--;
            if (groupLevel < 1) {
                trace("<<["+name+"]");
                return false; }
            break;

        case 115:
            {
                // Depth 0 means the picture opened the group itself, so the group ends with it.
                boolean atRootLevel = (groupLevel == 0);
                // Message -89 is logged with the input position and the token description before
                // the picture is handled.
                getLogger().message(-89,
                    new Object[] { getImporter().makePositionString(), getTokenDescription() });
                setActive(new PictureDestination(getImporter()));
                getChild().dispatch(token);
                setActive((RtfDestination) null);
                if (atRootLevel) {
                    return false;
                } else {
                    break;
                }
            }

        case 321:
        {
            PairDestination pair;
            setActive(pair = new PairDestination(getImporter()));
            getChild().dispatch(token);
            setActive((RtfDestination) null);
            RtfDestination dest = findChild(RtfPictDest.class.getName());
            // The pair is stored only when an RtfPictDest child exists; both parts are turned into
            // strings.
            if (dest != null) ((RtfPictDest) dest).putProperty(pair.getPair().first().toString(), pair.getPair().second().toString());
            break;
        }
        default:
            if (token.isControl())
            {
                if (groupLevel == 0)
                {
                    name = token.getText();
                    trace(">>["+name+"]");
                    groupLevel++;
                    break;
                }
                // Deeper control tokens each go to a new UnknownDestination through dispatch,
                // which is not made active. Non-control tokens are ignored.
                UnknownDestination uDest =new UnknownDestination(getImporter()); //just pass through unknown media
                uDest.dispatch(token);
            }

        }

        return true;
    }
}
