/*
 * Renders a cross-reference as an RTF field whose instruction is PAGEREF, NOTEREF or REF, followed
 * by the target id and switches taken from the reference presentation type property and the action
 * string. The field result group holds the rendered children, or a "??" placeholder when there are
 * none. Revision markers wrap the instruction text and the placeholder, and renderId is called
 * with true before the field and with false after it. When the target id is null or empty, only
 * the enter and exit logging happens.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;

import java.io.IOException;
import java.io.Writer;

public class RTFOReference extends RTFOInline {
    /**
     * identifier of the target of the reference for which this class generates a link
     */
    String targetId = null;

    /**
     * How should the reference be rendered?
     * 
     * value jump : the field is rendered as a hyperlink to the target
     */
    String action = "none";


    public RTFOReference(RTFODocument rtfoDoc, String targetId, String action) throws UpcastException {
        super(rtfoDoc);
        this.targetId = targetId;
        this.action = action;
    }


    @Override
    protected void initialize() throws UpcastException {
        // The true flag seeds the list with the synthetic border width, color and style defaults
        // before any specified values are set.
        setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));
    }


    @Override
    protected RevisionData getCurrentRevdata() {
        return calcCurrentRevdata();
    }


    @Override
    protected String getUserClassName() {
        return "Reference";
    }


    /**
     * Render references inside RTF documents
     * 
     * @param stream the stream to render the content to
     * @param renderMode the rendering mode
     */
    @Override
    public void render(Writer stream, int renderMode) throws UpcastException {
        logRenderEnter();

        RevisionData rd = getRevdataForRendering();

        // Falls back to "pagenumber", so an unset type yields a PAGEREF field.
        String fieldType = getProperties().getPropertyAsString(PropertyConstants.kCSS_ReferencePresentationType, "pagenumber");

        if (targetId != null && targetId.length() > 0) {
            // render the reference as an RTF field
            try {
                renderId(stream, renderMode, true);

                writeOpenGroup(stream);
                writeRTFControl(stream, "field");

                writeRTFControl(stream, "flddirty");
                writeRTFControl(stream, "fldedit");

                writeOpenGroup(stream);

                writeRTFControlAsterisk(stream, "fldinst");
                renderRevisionStart(stream, rd, true);

                // These are substring checks: a type containing "pagenumber" anywhere picks
                // PAGEREF, one containing "notenumber" picks NOTEREF, and everything else picks
                // REF.
                if (fieldType.indexOf("pagenumber") >= 0) {
                    writeText(stream, "PAGEREF ", 0);
                } else if (fieldType.indexOf("notenumber") >= 0) {
                    writeText(stream, "NOTEREF ", 0);
                } else {
                    writeText(stream, "REF ", 0);
                }

                // Strips a leading "#" from the stored field itself, so "#sec1" is written as
                // "sec1" in this render and in every later one.
                if (targetId.startsWith("#")) {
                    targetId = targetId.substring(1);
                }

                writeText(stream, targetId + " ", 0);

                if (fieldType.indexOf("withstyle") >= 0) {
                    writeText(stream, "\\f ", 0);
                }

                // The prefixes are consumed in the fixed order rel, context, number, notext, and
                // each strip exposes the next prefix; "relnumber" writes \p then \r, while
                // "numberrel" writes only \r.
                if (fieldType.startsWith("rel")) {
                    writeText(stream, "\\p ", 0);
                    fieldType = fieldType.substring(new String("rel").length());
                }

                if (fieldType.startsWith("context")) {
                    writeText(stream, "\\w ", 0);
                    fieldType = fieldType.substring(new String("context").length());
                }

                if (fieldType.startsWith("number")) {
                    writeText(stream, "\\r ", 0);
                    fieldType = fieldType.substring(new String("number").length());
                }

                if (fieldType.startsWith("notext")) {
                    writeText(stream, "\\t ", 0);
                    fieldType = fieldType.substring(new String("notext").length());
                }

                if (action.equals("jump")) {
                    writeText(stream, "\\h ", 0);
                }

                writeText(stream, "\\* Charformat ", 0);

                renderRevisionEnd(stream, rd, true);
                // Closes the instruction group opened just before fldinst.
                writeCloseGroup(stream);

                writeOpenGroup(stream);
                writeRTFControl(stream, "fldrslt");

                // Without children the result still gets visible text, wrapped in the same
                // revision markers as the instruction.
                if (childrenCount() > 0) {
                    renderChildren(stream, renderMode);
                } else {
                    renderRevisionStart(stream, rd, true);
                    writeText(stream, "??", 0);
                    renderRevisionEnd(stream, rd, true);
                }

                writeCloseGroup(stream);

                // Closes the outer field group.
                writeCloseGroup(stream);

                renderId(stream, renderMode, false);
            } catch (IOException ioe) {
                throw new UpcastException(ioe);
            }
        }

        logRenderExit();
    }
}
