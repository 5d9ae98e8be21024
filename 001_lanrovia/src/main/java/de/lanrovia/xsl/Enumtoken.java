/*
 * An enumeration token: a Literal that keeps and prints its text unchanged.
 */
package de.lanrovia.xsl;

public class Enumtoken extends Literal
{
    public Enumtoken(String enumtoken)
    {
        super(enumtoken);
    }
}
