/*
 * Renders an inline RTF bookmark around its children. It writes a bkmkstart group with the target
 * name, then the rendered children, then a bkmkend group unless the document has registered the
 * name as an end target. Revision start and end markers wrap all of it. The ID property is not
 * written for targets, and a null or empty name renders only the children.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;

import java.io.IOException;
import java.io.Writer;

public class RTFOTarget extends RTFOInline {

    String targetName = null;

    public RTFOTarget(RTFODocument ownerDocument, String targetName) throws UpcastException {
        super(ownerDocument);
        this.targetName = targetName;
    }

    /**
     * Overridden with no body, so no properties are set up for targets.
     */
    protected void initialize() throws UpcastException {
    }

    public boolean renderProperty(Writer writer, int level, RTFOProperty p) throws UpcastException {

        switch (p.getKind()) {
            // Returning true marks the ID as handled, so it is not passed on to the base renderer.
            case PropertyConstants.kCSS_ID: { // not rendered for targets
                return true;
            }

        }

        return super.renderProperty(writer, level, p);
    }

    public void render(Writer writer, int level) throws UpcastException {

        this.logRenderEnter();

        // calc revisionData for the object
        RevisionData revdata = this.getRevdataForRendering();

        if (this.targetName != null && this.targetName.length() > 0) {
            try {
                // Revision markup encloses both bookmark groups and the children.
                this.renderRevisionStart(writer, revdata, true);

                // put out the actual target
                this.writeOpenGroup(writer);
                this.writeRTFControlAsterisk(writer, "bkmkstart");
                this.writeText(writer, this.targetName, 0);
                this.writeCloseGroup(writer);

                this.renderChildren(writer, level);

                // close the bookmark here unless its target name is
                // registered with the document as an end target
                if (!this.getOwnerDocument().isRegisteredEndTarget(this.targetName)) {
                    this.writeOpenGroup(writer);
                    this.writeRTFControlAsterisk(writer, "bkmkend");
                    this.writeText(writer, this.targetName, 0);
                    this.writeCloseGroup(writer);
                }

                this.renderRevisionEnd(writer, revdata, true);
            } catch (IOException e) {
                throw new UpcastException(e);
            }
        } else {
            this.renderChildren(writer, level);
        }

        this.logRenderExit();
    }

    protected String getUserClassName() {
        return "Target";
    }

}
