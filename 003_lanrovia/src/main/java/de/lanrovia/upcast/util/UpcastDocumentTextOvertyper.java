/*
 * Overwrites characters in the joined text of a DOM subtree, like typing over it, across text-node
 * boundaries. overtype indexes the non-empty text nodes under a context node by their running
 * start offset. It makes the offset relative to the text node found from start, then replaces
 * characters one at a time. Leftover replacement text is handled by the overflow policy and a
 * leftover overtyped range by the underflow policy. Deleted characters are marked with DEL and
 * stripped at the end, so offsets stay aligned with the map while editing.
 */
package de.lanrovia.upcast.util;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XMLTools;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class UpcastDocumentTextOvertyper
{
  //
  // enums
  //
  public enum OvertypeOverflow
  {
    IGNORE,
    APPEND
  }
  
  public enum OvertypeUnderflow
  {
    IGNORE,
    DELETE
  }
  
  UpcastDocument document = null;
  LogSource log = null;
  /**
   * Each key is the position of the node's first character in the joined text. For example, nodes
   * "ab" and "cde" get keys 0 and 2. The map is rebuilt on each overtype call.
   */
  TreeMap<Integer, Text> textNodes = new TreeMap<Integer, Text>();
  Node contextNode = null;
  
  public UpcastDocumentTextOvertyper(UpcastDocument document, LogSource log)
  {
    this.document = document;
    
    // Falls back to the document's own logger when none is given.
    this.log = (log == null ? this.document.getLogger() : log);
  }
  
  public void overtype(Node start, String replacement, int start_offset, int length, Node contextNode, OvertypeOverflow overflow, OvertypeUnderflow underflow) {
    Text targetNode = null;
    int textNodeOffset = 0;
    
    if (contextNode == null)
      contextNode = getDocument().getRootElement();
    
    this.contextNode = contextNode; 
    collectTextNodes();
    
    // start_offset counts from the first text node found from start. If that node is not under the
    // context node, it counts from the context's first character.
    Integer key = findTextNodeKey(textNodes, XMLTools.findNextTextNode(start, false));
    if (key != null) {
      textNodeOffset = key.intValue();
    }
    
    
    try {
      // floorKey picks the node containing the absolute offset. An empty map throws and is treated
      // as not found. An offset equal to the total length passes the check: with "ab"+"cde",
      // offset 5 is accepted and can only append.
      targetNode = textNodes.get(textNodes.floorKey(start_offset + textNodeOffset));
      if (start_offset + textNodeOffset > textNodes.lastKey() + textNodes.lastEntry().getValue().getLength())
        targetNode = null;
    }
    catch (Exception ex) {
      targetNode = null;
    }
    
    if (targetNode == null) {
      log.debug("offset=" + start_offset + " is greater than the index of the last character in the last text node under the context node");
      return;
    }
    
    int replacementLength = replacement.length();
    int curr_offset = start_offset + textNodeOffset;
    // A negative length overtypes exactly as many characters as the replacement has.
    int curr_length = (length < 0 ? replacementLength : length);
    // Clipped to the last character of all the text. With a total of 5 characters, start 3 and
    // length 4, this gives min(6, 4) = 4.
    int last_offset = Math.min(curr_offset + curr_length - 1, textNodes.lastKey() + textNodes.lastEntry().getValue().getLength() - 1);
    
    for(int i = 0; i < replacementLength; ++i)
      if (curr_offset <= last_offset) {
        replaceCharAt(curr_offset, replacement.charAt(i));
        
        ++curr_offset;
      }
      else { // the curr_offset is greater than last_offset, so run overflow-policy
        // IGNORE drops the remaining characters. APPEND inserts the rest at once and ends the loop
        // by setting i.
        switch(overflow) {
          case APPEND:
            insertString(curr_offset, replacement.substring(i));
            i = replacementLength;
            break;
          default:
            break;
        }
      }

    // replacement is shorter than the overtyped range: run underflow-policy
    if (replacementLength < curr_length)
      switch(underflow) {
        // Marks the leftover range character by character. For example, length 5 with replacement
        // "xy" marks 3 characters.
        case DELETE:
          for(int i = 0; i < curr_length - replacementLength; ++i) {
            this.deleteCharAt(curr_offset);
            ++curr_offset;
          }
          break;
      }
    
    // Markers are stripped only after all edits, because removing them earlier would shift offsets
    // away from the map keys.
    removeDeleteMarkers();
  }
  
  private void removeDeleteMarkers() {
    for(Text node : textNodes.values())
      node.setData(node.getData().replaceAll("\\x7F", ""));
  }
  
  private void replaceCharAt(int curr_offset, char newCharAtOffset) {
    Integer targetOffsetSectionFragment = textNodes.floorKey(curr_offset);
    Text targetSection = textNodes.get(targetOffsetSectionFragment);

    StringBuffer sb = new StringBuffer(targetSection.getData());
    // Converts the absolute offset into one relative to the start of the node that holds it.
    sb.replace(curr_offset - targetOffsetSectionFragment.intValue(), curr_offset - targetOffsetSectionFragment.intValue() + 1, new Character(newCharAtOffset).toString());
    
    targetSection.setData(sb.toString());
  }
  
  // marks the character as deleted (DEL character), removed later by removeDeleteMarkers()
  private void deleteCharAt(int curr_offset) {
    replaceCharAt(curr_offset, (char) 127);
  }
  
  private void insertString(int curr_offset, String rest) {
    Integer targetOffsetSectionFragment = textNodes.floorKey(curr_offset);
    Text targetSection = textNodes.get(targetOffsetSectionFragment);

    // The map keys are not updated after this insertion.
    targetSection.insertData(curr_offset - targetOffsetSectionFragment, rest);
  }
  

  private void collectTextNodes() {
    List l = XMLTools.evaluateXPathDOM(getDocument().getNamespaceManager(), getDocument(), 
        this.contextNode, "descendant-or-self::text()");
    
    textNodes.clear();
    int offset = 0;
    for(Object n : l) {
      Text t = (Text) n;
      
      // Skipping empty nodes keeps each key unique, since an empty node would share its key with
      // the next node.
      if (t.getLength() == 0) 
        continue;
      
      textNodes.put(offset, t);
      offset += t.getLength();
    }
  }
  
  private UpcastDocument getDocument() {
    return document;
  }
  
  private Integer findTextNodeKey(Map<Integer, Text> map, Text searchedNode) {
    for(Map.Entry e : map.entrySet()) {
      // Matches by node identity, not by equal text.
      if (searchedNode == e.getValue()) {
        return (Integer) e.getKey();
      }
    }
    return null;
  }

}
