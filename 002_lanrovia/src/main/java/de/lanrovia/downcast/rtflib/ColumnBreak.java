/*
 * Writes a column break as the RTF control word column. The word is wrapped first in this
 * element's boundary output and then, when the run carries an inserted or deleted revision, in
 * that revision's markup.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

public class ColumnBreak extends InlineRun{

    public ColumnBreak(RtfDocument main) throws UpcastException{
        super(main);
    }

    @Override
    protected void initGroupState() throws UpcastException { }

    @Override
    protected String getDisplayName(){ return "Columnbreak"; }

    @Override
    public void render(Writer w,int level) throws UpcastException{
        beginRendering();

        Revision rev=getInsertedOrDeletedRevision();

        try{
            // The boundary opens first, then the revision, then the control word, and both close
            // in reverse order so the two wrappers nest. An IOException from the writer surfaces
            // as an UpcastException.
            renderBoundary(w,level,true);
                beginRevision(w,rev,true);
                    writeControlWord(w,"column");
                endRevision(w,rev,true);
            renderBoundary(w,level,false);
        }
        catch(IOException ex){
            throw new UpcastException(ex);
        }

        endRendering();
    }

}
