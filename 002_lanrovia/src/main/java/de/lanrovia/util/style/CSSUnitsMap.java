package de.lanrovia.util.style;

import de.lanrovia.util.Units;
import de.lanrovia.util.inout.InputProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The unit and the number of decimals in which each CSS property's lengths are written. The map
 * text has one property a line: "name unit precision", e.g. "font-size pt 1"; empty lines and
 * lines starting with "#" are skipped. A property not in the map keeps its own unit
 * ("#same") with 2 decimals.
 */
public class CSSUnitsMap
{
    public static final int kDefaultPrecision = 2;

    private Map units = new HashMap();
    private Map precisions = new HashMap();

    public CSSUnitsMap()
    {
    }

    public CSSUnitsMap(InputProxy source)
    {
        try
        {
            BufferedReader reader = new BufferedReader(source.getCharacterStream());
            try
            {
                read(reader);
            }
            finally
            {
                reader.close();
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private void read(BufferedReader reader) throws IOException
    {
        String line;
        while ((line = reader.readLine()) != null)
        {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
            {
                continue;
            }
            String[] parts = line.split("[\\s:;]+");
            units.put(parts[0], Integer.valueOf(Units.getUnitId(parts[1], Units.kSame)));
            if (parts.length > 2)
            {
                precisions.put(parts[0], Integer.valueOf(parts[2]));
            }
        }
        reader.close();
    }

    public int getUnitId(String property)
    {
        Integer unit = (Integer) units.get(property);
        return unit == null ? Units.kSame : unit.intValue();
    }

    public int getUnitPrecision(String property)
    {
        Integer precision = (Integer) precisions.get(property);
        return precision == null ? kDefaultPrecision : precision.intValue();
    }
}
