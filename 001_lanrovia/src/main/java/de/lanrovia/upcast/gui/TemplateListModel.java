package de.lanrovia.upcast.gui;

import javax.swing.DefaultListModel;

/**
 * <p>
 * TemplateListModel.
 * </p>
 * 
 */
public class TemplateListModel extends DefaultListModel {

  /**
   * <p>
   * Constructor for TemplateListModel.
   * </p>
   */
  public TemplateListModel() {

  }

}
