/*
 * Holds a table part's column specifications in two lists. One keeps the colspecs as they were
 * added. The other is built by calcColumns, which numbers the columns, fills gaps and applies
 * defaults. Lookup by name reads only the built list, so calcColumns must run after all addColspec
 * calls and before getColumnIndexFromName.
 */
package de.lanrovia.util.xslt.util.calstables.util;

import de.lanrovia.util.xslt.util.calstables.Colspec;
import de.lanrovia.util.xslt.util.calstables.TBase;

import java.util.ArrayList;
import java.util.List;

public abstract class ColspecContainer extends TBase {

    public ColspecContainer(TBase parent) {

        super(parent);

    }

    /**
     * Filled only by calcColumns and never cleared here, so a second call appends another full set
     * of columns.
     */
    private List calculatedColspecs = new ArrayList();

    /**
     * Colspecs in the order they were added; calcColumns reads these as its source.
     */
    protected List specifiedColspecs = new ArrayList();

    public void addColspec(Colspec object) {

        specifiedColspecs.add(object);
        // postInitialize runs as each colspec is stored, before any column calculation.
        object.postInitialize();

    }

    public List getSpecifiedColspecs() {

        return specifiedColspecs;

    }

    public List getFinalColspecs() {

        return calculatedColspecs;

    }

    /**
     * Returns the 0-based position of the first built colspec whose colname equals the name, or -1
     * if none matches or calcColumns has not run yet.
     */
    public int getColumnIndexFromName(String pcs_name) {

        for (int i = 0; i < getFinalColspecs().size(); i++)
            if (((Colspec) getFinalColspecs().get(i))
                    .getAttribute("colname").equals(pcs_name))
                return i;

        return -1;

    }

    /**
     * Copies each source colspec into the built list, turning its 1-based colnum into a position
     * and inserting filler colspecs for skipped numbers.
     */
    public void calcColumns() {

        // colnum absent: assume the next free column number
        // colname absent: assume "col" followed by the column number
        // colwidth absent: assume 1*

        List tl_colspecs = specifiedColspecs;

        // A container with no colspecs of its own uses the parent container's specified list
        // instead.
        if (tl_colspecs == null || tl_colspecs.size() == 0)
            tl_colspecs = getColspecContainerParent().getSpecifiedColspecs();

        for (int i = 0; i < tl_colspecs.size(); i++) {
            Colspec tl_orig = (Colspec) tl_colspecs.get(i);
            Colspec tl_thisColspec = new Colspec(tl_orig);
            if (tl_orig.getAttribute("uid") != null) {
                tl_thisColspec.setAttribute("uid", tl_orig
                        .getAttribute("uid"));
            }

            Integer tl_colnumInt = null;

            // Any parse failure, including an absent colnum, falls to the catch and places the
            // column at the next free position.
            try {

                tl_colnumInt = new Integer(Integer.parseInt(tl_orig
                        .getAttribute("colnum")) - 1);
            }

            catch (Exception e) {

                tl_colnumInt = new Integer(calculatedColspecs.size());

            }

            // Example: with one built column and colnum="4", the index is 3, so fillers col2 and
            // col3 are added and this copy becomes column 4. A colnum at or below the current
            // count adds no fillers; the copy is still appended at the end.
            if (tl_colnumInt.intValue() > calculatedColspecs.size()) {

                System.err.println("column numbers not contiguous");
                while (tl_colnumInt.intValue() > calculatedColspecs.size()) {

                    // create filler objects
                    Colspec filler = new Colspec(this, null);
                    filler.setAttribute("colnum", Integer
                            .toString(calculatedColspecs.size() + 1));
                    filler.setAttribute("colname", "col"
                            + (calculatedColspecs.size() + 1));

                    calculatedColspecs.add(filler);

                }

            }

            tl_thisColspec.setAttribute("colnum", Integer
                    .toString(tl_colnumInt.intValue() + 1));

            tl_thisColspec.setAttribute("colname", tl_orig.getAttribute(
                    "colname", "col" + (tl_colnumInt.intValue() + 1)));

            tl_thisColspec.setAttribute("colwidth", tl_orig.getAttribute(
                    "colwidth", "1*"));

            // Only the copy of the final source colspec is marked last; fillers are never passed
            // to setLastColspec.
            if (i == tl_colspecs.size() - 1) {
                tl_thisColspec.setLastColspec(true);
            } else
                tl_thisColspec.setLastColspec(false);

            calculatedColspecs.add(tl_thisColspec);

        }

    }
}
