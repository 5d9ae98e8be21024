/*
 * Shape-group variant that takes all token handling from RTFShpDest unchanged.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;

public class RTFShpGrpDest extends RTFShpDest
{

    // constructor
    protected RTFShpGrpDest(RtfImporter _aFilter)
    {
        super(_aFilter);
    }

}
