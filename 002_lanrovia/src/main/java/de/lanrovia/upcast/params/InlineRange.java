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

    /** the property as key and value, or null where pos does not carry it */
    public Pair<String, Object> getPairAt(int pos)
    {
        return covers(pos) ? new Pair<String, Object>(key, value) : null;
    }
}
