/*
 * Holds what is gathered for one named bookmark: the elements where it starts and ends, their
 * positions, a type string and every reference made to it. Fields other than the name are
 * package-visible, so code in the same package can read or set them directly as well as through
 * the accessors. Positions start at 0, and the elements and type start at null until they are set.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.Pair;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * BookmarkItem 
 * Internal class to collect and match up bookmark items in an RTF document.
 *
 */

public class BookmarkItem
{

    private String name = null;
    Element startNode = null;
    Element endNode = null;
    String bookmarkType = null;
    /**
     * Each entry is a Pair of the reference string and the referring element, appended in call
     * order; duplicates are kept.
     */
    Vector references = new Vector();
    long startPosition = 0;
    long endPosition = 0;

    public BookmarkItem(String name) {
      this.name = name;  
    }
    
    public void appendReference(String reference, Element referrerRef) {
        references.add(new Pair(reference, referrerRef));
    }
    
    public String getBookmarkType() {
        return bookmarkType;
    }
    
    public void setBookmarkType(String string) {
        bookmarkType = string;
    }
    
    public Element getEndNode() {
        return endNode;
    }
    
    public void setEndNode(Element node) {
        endNode = node;
    }
    
    public long getEndPosition() {
        return endPosition;
    }
    
    public void setEndPosition(long l) {
        endPosition = l;
    }
    
    public Element getStartNode() {
        return startNode;
    }
    
    public void setStartNode(Element node) {
        startNode = node;
    }
    
    public long getStartPosition() {
        return startPosition;
    }
    
    public void setStartPosition(long l) {
        startPosition = l;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * For name bm1, start 10 and end 42 this gives {bm1:10:42 <<...>>}, where the part between the
     * angle brackets is the references vector's own text.
     */
    public String toString() {
        return "{"+name+":"+startPosition+":"+endPosition+" <<"+references.toString()+">>}"; 
    }
    
}
