package de.lanrovia.util.xslt.tables.colgroup;

import de.lanrovia.util.GridBase;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogEventCollector;
import de.lanrovia.util.log.filter.LogEventFilter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Lays the rows and cells of one table (tr with td/th, or row with entry; colspan and rowspan)
 * out on a grid of rows (x) and columns (y), and gives each column a relative width from the
 * longest text of the cells that sit in that column alone.
 */
public class ColgroupCalculator extends GridBase {

    public double[] columnWidths = new double[0];

    private Element table;
    private int rowCount = 0;
    private LogEventCollector logCollector = new LogEventCollector("colgroup", new LogEventFilter());
    private List validRows = new ArrayList();

    public ColgroupCalculator(String tableXML) throws Exception {
        table = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(tableXML))).getDocumentElement();
    }

    private static String name(Node n) {
        return n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
    }

    private static int span(Element cell, String attr) {
        try {
            return Math.max(1, Integer.parseInt(cell.getAttribute(attr).trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private boolean inCell(Node row) {
        for (Node p = row.getParentNode(); p != null && p != table; p = p.getParentNode())
            if (name(p).equals("td") || name(p).equals("th") || name(p).equals("entry"))
                return true;
        return false;
    }

    /**
     * Places every cell; a cell that covers a slot already taken by a span marks its row invalid.
     * Rows that leave a slot of the grid empty are invalid as well.
     */
    public void analyze() {
        List bad = new ArrayList();
        org.w3c.dom.NodeList all = table.getElementsByTagName("*");
        for (int k = 0; k < all.getLength(); k++) {
            Node row = all.item(k);
            if ((!name(row).equals("tr") && !name(row).equals("row")) || inCell(row))
                continue;
            int col = 0;
            for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element) || !(name(n).equals("td") || name(n).equals("th") || name(n).equals("entry")))
                    continue;
                while (get(rowCount, col) != null)
                    col++;
                int colspan = span((Element) n, "colspan");
                int rowspan = span((Element) n, "rowspan");
                for (int i = 0; i < rowspan; i++)
                    for (int j = 0; j < colspan; j++)
                        if (set(rowCount + i, col + j, (i == 0 && j == 0) ? n : Boolean.TRUE) != null) {
                            logCollector.add(new LogEvent(LogEvent.WARNING, "row " + (rowCount + i + 1) + ": cell at column " + (col + j + 1) + " overlaps a spanning cell"));
                            bad.add(Integer.valueOf(rowCount + i + 1));
                        }
                col += colspan;
            }
            rowCount++;
        }
        for (int x = 0; x < Math.max(rowCount, getDimensionX()); x++) {
            for (int y = 0; y < getDimensionY(); y++)
                if (get(x, y) == null) {
                    logCollector.add(new LogEvent(LogEvent.WARNING, "row " + (x + 1) + " has no cell in column " + (y + 1)));
                    bad.add(Integer.valueOf(x + 1));
                    break;
                }
            if (!bad.contains(Integer.valueOf(x + 1)))
                validRows.add(Integer.valueOf(x + 1));
        }
    }

    /**
     * Width of a column: the length of the longest trimmed text of a cell that spans only that
     * column, at least 1.
     */
    public void computeColumnWidths() {
        columnWidths = new double[getDimensionY()];
        for (int y = 0; y < getDimensionY(); y++) {
            columnWidths[y] = 1;
            for (int x = 0; x < getDimensionX(); x++)
                if (get(x, y) instanceof Element && span((Element) get(x, y), "colspan") == 1)
                    columnWidths[y] = Math.max(columnWidths[y], ((Element) get(x, y)).getTextContent().trim().length());
        }
    }

    public LogEventCollector getLogCollector() {
        return logCollector;
    }

    /**
     * The one-based numbers of the rows without errors.
     */
    public List getValidRows() {
        return validRows;
    }
}
