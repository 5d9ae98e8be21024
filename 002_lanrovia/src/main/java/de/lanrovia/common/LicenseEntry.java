package de.lanrovia.common;

import de.lanrovia.license.LicenseBase;
import de.lanrovia.license.UpcastLicense;
import de.lanrovia.util.Triple;

/**
 * Wraps a license with accompanying information.
 */
public class LicenseEntry extends Triple
{
    /**
     * The constructor.
     * @param path the file path or URL where the license came from.
     * @param sourceType source type code
     * @param license the entry
     */
    public LicenseEntry(String path, int sourceType, LicenseBase license)
    {
        setFirst(path);
        setSecond(new Integer(sourceType));
        setThird(license);
    }

    /**
     * returns the path abbreviated to 60 chars.
     * @return the path but shortened if necessary.
     */
    public String abbreviatedPath()
    {
        String s = (String)first();
        if (s.length() > 60)
        {
            int len = s.length();
            int pp = Math.max(2, len - 60 - 1);
            s = s.substring(0, len / 2 - pp / 2) + "\u2026" + s.substring(len / 2 + pp / 2);
        }
        return s;
    }

    /**
     * returns the source type code.
     * @return 1 = jar/resource, 2 = file
     */
    public int getSourceType()
    {
        return ((Integer)second()).intValue();
    }

    /**
     * returns the full license description.
     * @return the full name.
     */
    public String getLicenseName()
    {
        return ((LicenseBase)third()).getDescription();
    }

    /**
     * returns the license.
     * @return the license.
     */
    public UpcastLicense getLicense()
    {
        return (UpcastLicense)third();
    }

    /**
     * returns a String for display.
     * @return the string.
     */
    @Override
    public String toString()
    {
        return
                (
                        ((getSourceType() == 1) ? "[JAR ]" : "[FILE]") +
                        "  " + getLicenseName() +
                        "  (@ " + abbreviatedPath() + ")"
                );
    }
}
