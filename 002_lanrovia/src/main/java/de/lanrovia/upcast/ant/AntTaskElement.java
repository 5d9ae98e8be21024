package de.lanrovia.upcast.ant;

/**
 * Common interface of the nested configuration elements of the ANT tasks.
 * Each element writes its counterpart of the pipeline document (ucdoc) XML structure.
 */
public interface AntTaskElement
{
  /**
   * Appends the XML code snippet of this element to the buffer.
   */
  public void render(StringBuffer buffer);
}
