package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.Writer;

/**
 * The same tree may be rendered once per mode. renderProperty lets an owner take over a property
 * before the property renders itself.
 */
public interface RTFORenderer {
    /**
     * Marks the "default" run in which regular content is rendered into the RTF document
     */
    public static final int kRTFBody = 0;

    /**
     * Marks the runs in which repeated header elements are rendered into the RTF document
     */
    public static final int kRTFHeader = 1;

    /**
     * Marks the runs in which the font-table entries are rendered into the RTF document.
     */
    public static final int kRTFFonttable = 2;

    // further modes start at 256

    public static final int kRTFTableProperties = 256;

    public static final int kRTFIndexentry = 257;


    public void render(Writer stream, int renderMode) throws UpcastException;


    /**
     * renderProperty returning false makes the caller render the property itself, as
     * RTFOPropertyList.performRender does.
     */
    public void renderChildren(Writer stream, int mode) throws UpcastException;


    /**
     * called for every RTFOProperty child of an RTFElement while rendering the tree
     * 
     * @param stream the stream to render the property to
     * @param mode the rendering mode this instance is called for
     * @param prop the property that should be rendered
     * @return true if the property has been handled, false otherwise
     */
    public boolean renderProperty(Writer stream, int mode, RTFOProperty prop) throws UpcastException;
}
