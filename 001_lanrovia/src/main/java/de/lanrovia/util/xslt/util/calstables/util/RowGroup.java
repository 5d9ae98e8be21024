package de.lanrovia.util.xslt.util.calstables.util;

import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.xslt.util.calstables.Colspec;
import de.lanrovia.util.xslt.util.calstables.TCell;
import de.lanrovia.util.xslt.util.calstables.TGroup;
import de.lanrovia.util.xslt.util.calstables.TRow;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * One thead, tbody or tfoot of a tgroup: its rows, its own colspecs and the grid that calcGrid
 * lays out from them.
 */
public class RowGroup extends ColspecContainer {

    private List rows = new ArrayList();

    private GroupGrid grid = null;

    public RowGroup(TGroup parent, Attributes attributes) {

        super(parent);

        if (attributes != null)
            setAttributes(attributes);

    }

    public List getRows() {

        return rows;

    }

    /**
     * Throws IndexOutOfBoundsException for a row beyond the group.
     */
    public TRow getRow(int i) {

        return (TRow) rows.get(i);

    }

    public void addRow(TRow row) {

        rows.add(row);

    }

    public void addCellToCurrentRow(TCell cell) {

        getRow(rows.size() - 1).addCell(cell);

    }

    public void error(String message) {

        StaticLogger.getLogger().warn("CALS table: " + message);

    }

    public void calcGrid(String section, boolean hasRowsBefore, boolean hasRowsAfter) {

        grid = new GroupGrid(this);
        grid.layout(section, hasRowsBefore, hasRowsAfter);

    }

    /**
     * Writes the group with its resolved colspecs and one entry element per grid slot.
     */
    public void serialize(String eName, StringBuffer b) {

        b.append(startXMLElement(eName));

        for (int i = 0; i < getFinalColspecs().size(); i++)
            b.append(((Colspec) getFinalColspecs().get(i)).toXML());

        for (int i = 0; i < grid.getDimensionX(); i++) {
            b.append(getRow(i).startXMLElement("row"));
            for (int j = 0; j < grid.getDimensionY(); j++)
                grid.getGridObject(i, j).serialize("entry", b);
            b.append("</row>");
        }

        b.append(endXMLElement(eName));

    }
}
