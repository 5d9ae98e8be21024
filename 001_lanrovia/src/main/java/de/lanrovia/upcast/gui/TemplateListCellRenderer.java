/*
 * Renders Pipeline list elements by reusing a single TemplateListCellComponent for every cell.
 * Each call refills the title from the name of the pipeline file's directory and the version from
 * a pipeline environment value, then shows the generic icon. It colours the cell from the
 * UIManager list defaults for the selected or unselected state.
 */
package de.lanrovia.upcast.gui;

import de.lanrovia.upcast.Pipeline;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * <p>
 * TemplateListCellRenderer.
 * </p>
 *
 */
public class TemplateListCellRenderer implements ListCellRenderer {

  /**
   * One component is shared by all cells, because the JList paints with it and then asks again.
   * Each call must therefore reset every field, or values from the previous cell would show.
   */
  private TemplateListCellComponent cellRenderer;

  /** Creates a new instance of TemplateListCellRenderer */
  public TemplateListCellRenderer() {

    cellRenderer = null;

    if( cellRenderer == null ) {
      cellRenderer = new TemplateListCellComponent();
    }
  }

  /** {@inheritDoc} */
  @Override
  public Component getListCellRendererComponent( JList pList, Object pValue, int pIndex, boolean pIsSelected,
      boolean pCellHasFocus ) {

    // Every list element must be a Pipeline, or this cast throws. The version environment value
    // must be non-null, because toString is called on it.
    Pipeline template = ( Pipeline ) pValue;
    Icon icon = null;
    cellRenderer.setTemplatePath( template.getPipelineFile() );
    cellRenderer.setTemplateTitle( template.getPipelineFile().getPathOnly().getName() );
    cellRenderer.setTemplateVersion( "Version: "
        + template.getEnvironmentValue( "de.lanrovia.upcast.pipeline.version" ).toString() );

    // A pipeline carries no icon of its own; null shows the generic template icon.
    cellRenderer.setTemplateImage( icon );

    Component component = cellRenderer;

    // Only the panel is recoloured; the non-opaque text panes show this background through.
    if( pIsSelected ) {
      component.setBackground( UIManager.getDefaults().getColor( "List.selectionBackground" ) );
      component.setForeground( UIManager.getDefaults().getColor( "List.selectionForeground" ) );
    }
    else {
      component.setBackground( UIManager.getDefaults().getColor( "List.background" ) );
      component.setForeground( UIManager.getDefaults().getColor( "List.foreground" ) );
    }
    if( pCellHasFocus ) component.requestFocus();

    return component;

  }

}
