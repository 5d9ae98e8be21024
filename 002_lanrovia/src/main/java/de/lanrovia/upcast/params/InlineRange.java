package de.lanrovia.upcast.params;

import de.lanrovia.util.Pair;

import java.util.TreeSet;

/**
 * One inline property (key and value) and the positions of a paragraph's text runs that carry it.
 */
public class InlineRange
{
    public String key;
    public Object value;
    private TreeSet<Integer> positions = new TreeSet<Integer>();

    public InlineRange(String key, Object value)
    {
        this.key = key;
        this.value = value;
    }

    public void addPosition(int pos)
    {
        positions.add(pos);
    }

    public void removeAt(int pos)
    {
        positions.remove(pos);
    }

    public boolean covers(int pos)
    {
        return positions.contains(pos);
    }

    /** the number of consecutive positions from pos on that carry this property (0 if pos does not) */
    public int getRangeLength(int pos)
    {
        int n = 0;
        while (positions.contains(pos + n))
            n++;
        return n;
    }

    /**
     * The first and the last position of the run of consecutive positions through pos, or null
     * where pos does not carry the property: properties with the same run share one inline.
     */
    public Pair<String, Object> getPairAt(int pos)
    {
        if (!covers(pos))
            return null;
        int first = pos;
        while (positions.contains(first - 1))
            first--;
        return new Pair<String, Object>(Integer.toString(first), Integer.valueOf(pos + getRangeLength(pos) - 1));
    }
}
