/*
 * Holds a run of character data in a growable buffer and renders it as text through a fresh
 * CellProperties object. The text is wrapped in revision markup when an inserted or deleted
 * revision applies. It is a leaf element: pushing a child throws, and the style, range, property
 * and group-state setters are overridden to do nothing.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSValue;

import java.io.Writer;

public class PcData extends RtfElement{

    /**
     * appendText grows this buffer in place. setText replaces the buffer with a new one instead of
     * clearing it.
     */
    private StringBuffer text=new StringBuffer(8);

    public PcData(RtfDocument main) throws UpcastException {
        super(main);
    }

    @Override
    protected void initGroupState() { }

    @Override
    protected String getDisplayName() {
        return "#PCDATA";
    }

    @Override
    public RtfElement pushElement(RtfElement element) throws UpcastException {
        // Any attempt to give character data a child fails with message -146, which names this
        // class.
        throw new UpcastException(getMessages().message(-146,new Object[]{getClass().getName()}));
    }

    @Override
    public RtfElement getSection(int id){ return null; }

    @Override
    public void render(Writer w,int level) throws UpcastException{
        beginRendering();

        Revision rev=getInsertedOrDeletedRevision();

        try{
            beginRevision(w,rev,true);

            // The text becomes property 5 of a new CellProperties owned by this element, and that
            // object's render writes it. The element's own group state is not used on this path.
            CellProperties resultProps=new CellProperties(getDocument(),this,false);
            resultProps.setCss(5,CSSValue.createString(getText2()));
            resultProps.render(w,level);
        
            endRevision(w,rev,true);
        }
        catch(Exception ex){
            throw new UpcastException(ex);
        }
        
        endRendering();
    }
    
    public void setText(String newText){
        text=new StringBuffer(newText);
    }

    public void appendText(String newText){
        text.append(newText);
    }
    
    public String getText2(){
        return text.toString();
    }

    @Override
    public String getText(){
        // getText and getText2 both return the current buffer contents as a new String.
        return getText2();
    }

    @Override
    protected boolean isInline() { return true; }
    
    @Override
    protected boolean isBlockLevel() { return false; }

    // no-op overrides
    @Override
    public void renderChildren() throws UpcastException{ }

    @Override
    public void addStyleValue(int kw,CSSValue val) throws UpcastException { }

    @Override
    protected void setElementProperty(RtfProperty prop) throws UpcastException { }

    @Override
    public void setRange(int start,int length) throws UpcastException { }

    @Override
    protected void replaceCurrentGroup(CellProperties newProps){ }

}
