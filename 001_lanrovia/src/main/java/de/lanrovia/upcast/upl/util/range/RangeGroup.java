package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.upl.prg.Prg;

import org.w3c.dom.Node;

/**
 * One group found by a RangeGroupBase: the nodes it spans, the range parent it lies in, the style
 * it gets, and its text.
 */
public class RangeGroup
{
  private Node startNode;
  private Node endNode;
  private Node parentNode = null;
  private Prg subProgram;
  private String styleName;
  private int index;
  private int group;
  private String text;

  public RangeGroup ( Node startNode, Node endNode, Prg subProgram, String styleName, int index, int group, String text )
  {
    this.startNode = startNode;
    this.endNode = endNode;
    this.subProgram = subProgram;
    this.styleName = styleName;
    this.index = index;
    this.group = group;
    this.text = text;
  }

  public void setEndNode( Node endNode )
  {
    this.endNode = endNode;
  }

  public void setParentNode( Node parentNode )
  {
    this.parentNode = parentNode;
  }

  public void appendText( String s )
  {
    this.text = this.text + s;
  }
}
