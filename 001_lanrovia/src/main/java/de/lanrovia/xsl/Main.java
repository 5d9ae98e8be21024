/*
 * Demo run of the attribute table. It pushes a root context, buffers four attribute pairs, applies
 * and computes them, and dumps the result. It then appends a child context that only overrides
 * border-top-style. Each context follows the same order of calls: push, buffer, apply the buffer,
 * compute, dump, pop. Finally it prints the elapsed time in milliseconds.
 */
package de.lanrovia.xsl;

import java.util.Date;
    
public class Main
{
    // Zähler für die Namen der angehängten Contexte
    public static int counter = 0;
    
    public static void main(String[] args)
    {
        System.out.println("start");
        Date lDate = new Date();
        long lStartTimestamp = lDate.getTime();
        
        try
        {
            AttributeTable a = new AttributeTable();    // Eine FO Liste
            a.pushAttributeStacks("root");               // Einen Context erstellen
            a.bufferAttributeNameValuePair("padding", "12pt");
            a.bufferAttributeNameValuePair("margin", "24pt");
            a.bufferAttributeNameValuePair("border-top-style", "none");
            a.bufferAttributeNameValuePair("border-top-width", "1em");
            
            // Attribute anhängen in Contextattribute setzen
            a.setBufferedAttributeNameValuePairs();
            a.computeAndSetValues();
            a.dump();     
            
            
            // The loop runs once; a higher bound appends further child contexts one after another,
            // each popped before the next is pushed.
            for (int i = 0; i < 1; i++)
                append(a);
            
             
            // The root is popped only after all children are popped, so pushes and pops stay
            // paired.
            a.popAttributeStacks();
        }
        catch (XSLException e)
        {
            e.printStackTrace();
        }
        
        Date lDate2 = new Date();
        System.out.println("end : " + (lDate2.getTime() - lStartTimestamp));             
    }

    /**
     * Pushes a child context, overrides one attribute, computes and dumps it, then pops it so the
     * table returns to the parent context.
     */
    public static void append(AttributeTable attributeTable) throws XSLException
    {
            counter++;
            // The shared counter gives each child a distinct name: the first call uses "a1", the
            // second "a2".
            attributeTable.pushAttributeStacks("a" + counter);               // Einen Context erstellen
            attributeTable.bufferAttributeNameValuePair("border-top-style", "solid");
            attributeTable.setBufferedAttributeNameValuePairs();
            attributeTable.computeAndSetValues();
            attributeTable.dump();      
            attributeTable.popAttributeStacks();
    }
}
