/*
 * Keeps one AttributeStack per formatting property (font, color, borders, padding, margins,
 * indents, content size), each seeded in the constructor with its calculated initial value, plus a
 * set of shorthand names that expand into those properties. Callers push a level on every stack
 * when an element opens and pop it when the element closes. In between, name/value pairs are
 * buffered, then applied in a fixed rank order that resolves shorthands into their components.
 * computeAndSetValues then calculates every stack and forces zero width on borders whose style is
 * none. The actual values are read back as "name: value; " style text.
 */
package de.lanrovia.xsl;

import de.lanrovia.util.Pair;
import de.lanrovia.xsl.calculator.Calculator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class AttributeTable
{
  /**
   * Counts pushAttributeStacks calls not yet matched by a pop. The base level that
   * appendAttributeStack pushes on each stack is not counted, so this starts at 0 while every
   * stack already holds one level.
   */
  private int depth = 0;

  /**
   * Every stack in the order it was appended. This order drives computeAndSetValues, both style
   * getters, dumpAsString and dump.
   */
  private Vector attributeStacks = null;

  /**
   * Maps each attribute name to its stack. getAttributeStack reads it, and
   * orderSetAttributeSequence uses it to check that a name exists.
   */
  private Hashtable attributeNameToStackMapping = null;

  /**
   * Shorthand names, kept as keys with an empty string value; the code only ever asks containsKey
   * of it.
   */
  private Hashtable shorthands = null;

  /**
   * setSpecifiedValueResolvingShorthands switches this off while it tries shorthand tokens against
   * scratch attributes, and switches it back on when it is done.
   */
  public boolean showUnexpectedClassWarnings = true;

  /**
   * Maps a name to its 1-based Integer rank. A name with no rank is dropped by
   * bufferAttributeNameValuePair, and the ranks decide the order in which buffered pairs are
   * applied.
   */
  private Hashtable  attributesOrderForSetting = null; 

  /**
   * Pending pairs keyed by rank, so the TreeMap walks them from the lowest rank to the highest;
   * null means nothing is buffered.
   */
  private TreeMap nameValuePairs = null;

  /**
   * Registers the attribute stacks first, then the shorthand names, then the ranks. Ranks must
   * come last because orderSetAttributeSequence ends the process for any name not yet known as a
   * stack or a shorthand.
   */
  public AttributeTable() throws XSLException
  {
    attributeStacks = new Vector();
    attributeNameToStackMapping = new Hashtable();
    shorthands = new Hashtable();
    attributesOrderForSetting = new Hashtable();

    Attribute attribute = null;
    AttributeStack attributeStack = null;

    // Each appended stack gets a base level whose specified, computed and actual values come from
    // the initial expression given here.
    AttributeFontSize attributeFontSize = new AttributeFontSize("font-size", new Expression("medium"), true);
    appendAttributeStack(new AttributeStack(this, attributeFontSize));

    AttributeColor attributeColor = new AttributeColor("color", new Expression("black"), true);
    appendAttributeStack(new AttributeStack(this, attributeColor));

    AttributeLineHeight attributeLineHeight = new AttributeLineHeight("line-height", new Expression("medium"), true);
    appendAttributeStack(new AttributeStack(this, attributeLineHeight));

    AttributeFontFamily attributeFontFamily = new AttributeFontFamily("font-family", new Expression("\"Times New Roman\""), true);
    appendAttributeStack(new AttributeStack(this, attributeFontFamily));

    AttributeFontStyle attributeFontStyle = new AttributeFontStyle("font-style", new Expression("normal"), true);
    appendAttributeStack(new AttributeStack(this, attributeFontStyle));

    AttributeFontVariant attributeFontVariant = new AttributeFontVariant("font-variant", new Expression("normal"), true);
    appendAttributeStack(new AttributeStack(this, attributeFontVariant));

    AttributeFontWeight attributeFontWeight = new AttributeFontWeight("font-weight", new Expression("normal"), true);
    appendAttributeStack(new AttributeStack(this, attributeFontWeight));

    AttributeTextAlign attributeTextAlign = new AttributeTextAlign("text-align", new Expression("start"), true);
    appendAttributeStack(new AttributeStack(this, attributeTextAlign));

    // text-indent is built from the AttributePadding class with a 0pt start, as are the padding
    // and margin sides further down.
    AttributePadding attributePadding = new AttributePadding("text-indent", new Expression("0pt"), false);
    appendAttributeStack(new AttributeStack(this, attributePadding));

    AttributeTextDecoration attributeTextDecoration = new AttributeTextDecoration("text-decoration", new Expression("none"), false);
    appendAttributeStack(new AttributeStack(this, attributeTextDecoration));

    AttributeTextTransform attributeTextTransform = new AttributeTextTransform("text-transform", new Expression("none"), true);
    appendAttributeStack(new AttributeStack(this, attributeTextTransform));

    AttributeVerticalAlign attributeVerticalAlign = new AttributeVerticalAlign("vertical-align", new Expression("baseline"), false);
    appendAttributeStack(new AttributeStack(this, attributeVerticalAlign));

    AttributeBackgroundColor attributeBackgroundColor = new AttributeBackgroundColor("background-color", new Expression("transparent"), false);
    appendAttributeStack(new AttributeStack(this, attributeBackgroundColor));

    // The four border colors start from a Reference to "color" rather than a fixed expression; the
    // color stack is appended earlier in this constructor.
    AttributeColor attributeBorderTopColor = new AttributeColor("border-top-color", new Reference(this, "color"), false);
    appendAttributeStack(new AttributeStack(this, attributeBorderTopColor));

    AttributeColor attributeBorderBottomColor = new AttributeColor("border-bottom-color", new Reference(this, "color"), false);
    appendAttributeStack(new AttributeStack(this, attributeBorderBottomColor));

    AttributeColor attributeBorderLeftColor = new AttributeColor("border-left-color", new Reference(this, "color"), false);
    appendAttributeStack(new AttributeStack(this, attributeBorderLeftColor));

    AttributeColor attributeBorderRightColor = new AttributeColor("border-right-color", new Reference(this, "color"), false);
    appendAttributeStack(new AttributeStack(this, attributeBorderRightColor));

    AttributeBorderWidth attributeBorderTopWidth = new AttributeBorderWidth("border-top-width", new Expression("medium"), false);
    appendAttributeStack(new AttributeStack(this, attributeBorderTopWidth));

    AttributeBorderWidth attributeBorderBottomWidth = new AttributeBorderWidth("border-bottom-width", new Expression("medium"), false);
    appendAttributeStack(new AttributeStack(this, attributeBorderBottomWidth));

    AttributeBorderWidth attributeBorderLeftWidth = new AttributeBorderWidth("border-left-width", new Expression("medium"), false);
    appendAttributeStack(new AttributeStack(this, attributeBorderLeftWidth));

    AttributeBorderWidth attributeBorderRightWidth = new AttributeBorderWidth("border-right-width", new Expression("medium"), false);
    appendAttributeStack(new AttributeStack(this, attributeBorderRightWidth));

    AttributeBorderStyle attributeBorderTopStyle = new AttributeBorderStyle("border-top-style", new Expression("none"), false);
    appendAttributeStack(new AttributeStack(this, attributeBorderTopStyle));

    AttributeBorderStyle attributeBorderBottomStyle = new AttributeBorderStyle("border-bottom-style", new Expression("none"), false);
    appendAttributeStack(new AttributeStack(this, attributeBorderBottomStyle));

    AttributeBorderStyle attributeBorderLeftStyle = new AttributeBorderStyle("border-left-style", new Expression("none"), false);
    appendAttributeStack(new AttributeStack(this, attributeBorderLeftStyle));

    AttributeBorderStyle attributeBorderRightStyle = new AttributeBorderStyle("border-right-style", new Expression("none"), false);
    appendAttributeStack(new AttributeStack(this, attributeBorderRightStyle));

    AttributePadding attributePaddingTop = new AttributePadding("padding-top", new Expression("0pt"), false);
    appendAttributeStack(new AttributeStack(this, attributePaddingTop));

    AttributePadding attributePaddingBottom = new AttributePadding("padding-bottom", new Expression("0pt"), false);
    appendAttributeStack(new AttributeStack(this, attributePaddingBottom));

    AttributePadding attributePaddingLeft = new AttributePadding("padding-left", new Expression("0pt"), false);
    appendAttributeStack(new AttributeStack(this, attributePaddingLeft));

    AttributePadding attributePaddingRight = new AttributePadding("padding-right", new Expression("0pt"), false);
    appendAttributeStack(new AttributeStack(this, attributePaddingRight));

    AttributePadding attributeMarginTop = new AttributePadding("margin-top", new Expression("0pt"), false);
    appendAttributeStack(new AttributeStack(this, attributeMarginTop));

    AttributePadding attributeMarginBottom = new AttributePadding("margin-bottom", new Expression("0pt"), false);
    appendAttributeStack(new AttributeStack(this, attributeMarginBottom));

    AttributePadding attributeMarginLeft = new AttributePadding("margin-left", new Expression("0pt"), false);
    appendAttributeStack(new AttributeStack(this, attributeMarginLeft));

    AttributePadding attributeMarginRight = new AttributePadding("margin-right", new Expression("0pt"), false);
    appendAttributeStack(new AttributeStack(this, attributeMarginRight));

    AttributeNumericValue attributeStartIndent = new AttributeNumericValue("start-indent", new Expression("0pt"), true);
    appendAttributeStack(new AttributeStack(this, attributeStartIndent));

    AttributeNumericValue attributeEndIndent = new AttributeNumericValue("end-indent", new Expression("0pt"), true);
    appendAttributeStack(new AttributeStack(this, attributeEndIndent));

    // content-width is built from the AttributeContentHeight class, like content-height, and both
    // start at auto.
    AttributeContentHeight attributeContentWidth = new AttributeContentHeight("content-width", new Expression("auto"), false);
    appendAttributeStack(new AttributeStack(this, attributeContentWidth));

    AttributeContentHeight attributeContentHeight = new AttributeContentHeight("content-height", new Expression("auto"), false);
    appendAttributeStack(new AttributeStack(this, attributeContentHeight));

    // shorthands:

    declareShorthand("font");

    declareShorthand("background");
    declareShorthand("border");

    declareShorthand("border-style");
    declareShorthand("border-color");
    declareShorthand("border-width");

    declareShorthand("border-top");
    declareShorthand("border-bottom");
    declareShorthand("border-right");
    declareShorthand("border-left");

    // Each shorthand declared here needs a matching branch in
    // setSpecifiedValueResolvingShorthands, whose final else ends the process for an unhandled
    // name.
    declareShorthand("margin");
    declareShorthand("padding");

    // order in which buffered attributes are set
    orderSetAttributeSequence("font-size");

    // Ranks follow call order: font-size gets 1, color 2, font 3, background 4, border 5, and so
    // on up to content-height at 49, one rank per stack or shorthand.
    orderSetAttributeSequence("color");


    // Shorthands rank ahead of every longhand except font-size and color. When a shorthand and one
    // of its components are both buffered for an element, the component is applied later and wins.
    // font-size is the exception: font (rank 3) is applied after it and overwrites it.
    orderSetAttributeSequence("font");

    orderSetAttributeSequence("background");
    // border (5) comes before border-style, border-color and border-width (6 to 8), which come
    // before border-top and the other sides (9 to 12). A narrower shorthand therefore overrides a
    // broader one on the components they share.
    orderSetAttributeSequence("border");

    orderSetAttributeSequence("border-style");
    orderSetAttributeSequence("border-color");
    orderSetAttributeSequence("border-width");

    orderSetAttributeSequence("border-top");
    orderSetAttributeSequence("border-bottom");
    orderSetAttributeSequence("border-right");
    orderSetAttributeSequence("border-left");

    orderSetAttributeSequence("padding");
    orderSetAttributeSequence("margin");

    orderSetAttributeSequence("line-height");
    orderSetAttributeSequence("font-family");
    orderSetAttributeSequence("font-style");
    orderSetAttributeSequence("font-variant");
    orderSetAttributeSequence("font-weight");
    orderSetAttributeSequence("text-align");
    orderSetAttributeSequence("text-indent");
    orderSetAttributeSequence("text-decoration");
    orderSetAttributeSequence("text-transform");
    orderSetAttributeSequence("vertical-align");

    orderSetAttributeSequence("background-color");

    orderSetAttributeSequence("border-top-width");
    orderSetAttributeSequence("border-bottom-width");
    orderSetAttributeSequence("border-left-width");
    orderSetAttributeSequence("border-right-width");

    orderSetAttributeSequence("border-top-color");
    orderSetAttributeSequence("border-bottom-color");
    orderSetAttributeSequence("border-left-color");
    orderSetAttributeSequence("border-right-color");

    orderSetAttributeSequence("border-top-style");
    orderSetAttributeSequence("border-bottom-style");
    orderSetAttributeSequence("border-left-style");
    orderSetAttributeSequence("border-right-style");

    orderSetAttributeSequence("padding-top");
    orderSetAttributeSequence("padding-bottom");
    orderSetAttributeSequence("padding-left");
    orderSetAttributeSequence("padding-right");

    orderSetAttributeSequence("margin-top");
    orderSetAttributeSequence("margin-bottom");
    orderSetAttributeSequence("margin-left");
    orderSetAttributeSequence("margin-right");

    orderSetAttributeSequence("start-indent");
    orderSetAttributeSequence("end-indent");

    orderSetAttributeSequence("content-width");
    orderSetAttributeSequence("content-height");
  }

  private void declareShorthand(String shorthand)
  {
    shorthands.put(shorthand, "");
  }

  /**
   * Gives the name the next rank, size()+1, so the first call yields 1. An unknown name prints a
   * message and ends the JVM with status -1 instead of throwing.
   */
  private void orderSetAttributeSequence(String name)
  {
    if(attributeNameToStackMapping.containsKey(name) == false
          &&
          shorthands.containsKey(name) == false)
    {
      System.out.println("Programming Error: The attribute name \""+name+"\" is not declared! The system terminates now.");
      System.exit(-1);
    }
    else
    {
      attributesOrderForSetting.put(name, new Integer(attributesOrderForSetting.size()+1));
    }
  }

  /**
   * Opens a new level on every stack and tags it with the element name; each call needs one
   * matching popAttributeStacks.
   */
  public void pushAttributeStacks(String elementName)
  {
    this.depth++;

    Enumeration enumeration = this.attributeStacks.elements();
    while(enumeration.hasMoreElements())
    {
      AttributeStack attributeStack = (AttributeStack)enumeration.nextElement();
      attributeStack.push();
      attributeStack.setElementName(elementName);
    }
  }

  public void popAttributeStacks() throws XSLException
  {
    int minimumDepth = 0;

    // At depth 0 this throws before any stack is touched, so a surplus pop can never remove the
    // base level that holds the initial values.
    if(this.depth-1 < minimumDepth)
    {
      throw new XSLException("pop: depth of stack < "+minimumDepth+"");
    }

    this.depth--;

    // Every stack is popped together, which keeps all stacks at the same height as depth plus the
    // base level.
    Enumeration enumeration = this.attributeStacks.elements();
    while(enumeration.hasMoreElements())
    {
      ((AttributeStack)enumeration.nextElement()).pop();
    }

  }

  /**
   * Registers a stack and pushes its base level. For attributes other than
   * AttributeKeepUnprocessed, the initial expression is calculated once and stored on the
   * attribute as its initial computed value. That result also becomes the stack's computed and
   * actual value. AttributeKeepUnprocessed attributes get null for both.
   */
  public void appendAttributeStack(AttributeStack attributeStack) throws XSLException
  {
    // Vector.contains compares with equals, so a stack equal to one already present raises
    // XSLException and nothing is registered.
    if(this.attributeStacks.contains(attributeStack))
    {
      throw new XSLException("AttributeStack already appended.");
    }
    else
    {
      this.attributeStacks.add(attributeStack);
      // A later, unequal stack with the same attribute name would replace this mapping while both
      // stay in the vector.
      this.attributeNameToStackMapping.put(attributeStack.getAttribute().getName(), attributeStack);
      attributeStack.push();
      attributeStack.setSpecifiedValue(attributeStack.getAttribute().getInitialSpecifiedValue());

      if(attributeStack.getAttribute() instanceof AttributeKeepUnprocessed == false)
      {
        // The Context carries the attribute name, this table and the stack. setEnumTokens runs on
        // it before Calculator.calculate uses the same context.
        Context context = new Context(attributeStack.getAttribute().getName(), this, attributeStack);
        attributeStack.getAttribute().setEnumTokens(context);
        Value value = Calculator.calculate(attributeStack.getAttribute().getInitialSpecifiedValue(), context);
        attributeStack.getAttribute().setInitialComputedValue(value);

        attributeStack.setComputedValue(value);
        attributeStack.setActualValue(value);
      }
      else
      {
        attributeStack.setComputedValue(null);
        attributeStack.setActualValue(null);
      }
    }
  }

  /**
   * Stores a pair for later application by setBufferedAttributeNameValuePairs. A repeated name
   * replaces the earlier pair because both map to the same rank key.
   */
  public void bufferAttributeNameValuePair(String name, String value)
      throws XSLException
  {
    // create nvp buffer, if it does not exist

		if(nameValuePairs == null)
		{
		  nameValuePairs = new TreeMap();
		}
			
		// buffer name value pair | name or value may be interpreted shorthand

		Pair pair = new Pair();
		pair.setFirst(name);
		pair.setSecond(value);

	  // A null rank means the name is neither a declared attribute nor a shorthand, and the pair
	  // is dropped without notice. Example: margin has rank 14 and margin-top rank 42, so
	  // buffering them in either order still applies margin first and margin-top second.
	  Object tmp = attributesOrderForSetting.get(name);
    if(tmp != null)
    {
      // keyed by setting order; overwrites a prior added pair of the same name
      nameValuePairs.put(tmp, pair);
    }
  }

  /**
   * Applies the buffered pairs in ascending rank, each through the shorthand resolver, then
   * discards the buffer so the next element starts empty.
   */
  public void setBufferedAttributeNameValuePairs() throws XSLException
  {
	  if(nameValuePairs != null)	// nothing buffered yet
	  {
		  Set set = nameValuePairs.keySet();
		  Iterator iterator = set.iterator();
		  while(iterator.hasNext() == true)
		  {
		    Object idx = iterator.next();
		    Pair pair = (Pair) nameValuePairs.get(idx);
		    if(pair != null) setSpecifiedValueResolvingShorthands((String)pair.first(), (String)pair.second());
		  }
	  }

	  // Reached on the empty path too. If a pair throws, the exception leaves before this line and
	  // the buffer keeps its pairs.
	  nameValuePairs = null;
	}

  /**
   * Plain attribute names go straight to setSpecifiedValue. A shorthand is split on whitespace,
   * and the branch for its name assigns the tokens to component attributes. The returned flag only
   * comes from setSpecifiedValue on the plain path; a shorthand always returns false.
   */
  public boolean setSpecifiedValueResolvingShorthands(String name, String value) throws XSLException
  {
    boolean result = false;

    if(shorthands.containsKey(name) == false)
    {
      result = setSpecifiedValue(name, value);
    }
    else
    {
      // An empty or all-whitespace value gives zero tokens. Background and font then apply only
      // their resets, while the box shorthands set
      // nothing.
      StringTokenizer stringTokenizer = new StringTokenizer(value);
      // StringTokenizer's default delimiters are space, tab, newline, carriage return and form
      // feed, so "1pt  2pt" yields two tokens however many blanks separate them.
      int tokens = stringTokenizer.countTokens();
      String[] valueToken = new String[tokens];

      int i = 0;
      while(stringTokenizer.hasMoreTokens())
      {
        String component = stringTokenizer.nextToken();
        valueToken[i++] = component;
      }

      // Kept off through every trial computation below and set back to true after the chosen
      // branch.
      this.showUnexpectedClassWarnings = false;

      if(name.equals("background"))
      {
        // background always resets background-color to transparent first. A value with no accepted
        // color therefore leaves it transparent rather than keeping an earlier specified color.
        this.setSpecifiedValue("background-color", "transparent");

        // inherit counts only as the first token; the tokens > 0 test keeps an empty value from
        // indexing an empty array.
        if(tokens > 0 && valueToken[0].equals("inherit"))
        {
          this.setSpecifiedValue("background-color", "inherit");
        }
        else
        {
          // Scratch attribute used only to test tokens. A token whose computeNewComputedValue is
          // non-null becomes the color, and when several tokens are accepted the last one wins.
          AttributeBackgroundColor tmp = new AttributeBackgroundColor("bc", new Expression("transparent"), false);

          for(int j=0; j<tokens; j++)
          {      
            Value newComputedValue = tmp.computeNewComputedValue(new Expression(valueToken[j]), this, this.getAttributeStack("background-color"));
            if(newComputedValue != null)
            {
              this.setSpecifiedValue("background-color", valueToken[j]);
            }
          } 
        }
      }
      else if(name.equals("border-style"))
      {
        // One to four tokens map to sides as in CSS: one for all sides; two as top/bottom then
        // left/right; three as top, left/right, bottom. Any other count sets nothing. Example:
        // "solid dotted" makes top and bottom solid, left and right dotted.
        if(tokens == 1)
        {
          this.setSpecifiedValue("border-top-style", valueToken[0]);
          this.setSpecifiedValue("border-bottom-style", valueToken[0]);
          this.setSpecifiedValue("border-left-style", valueToken[0]);
          this.setSpecifiedValue("border-right-style", valueToken[0]);
        }
        else if(tokens == 2)
        {
          this.setSpecifiedValue("border-top-style", valueToken[0]);
          this.setSpecifiedValue("border-bottom-style", valueToken[0]);
          this.setSpecifiedValue("border-left-style", valueToken[1]);
          this.setSpecifiedValue("border-right-style", valueToken[1]);
        }
        else if(tokens == 3)
        {
          this.setSpecifiedValue("border-top-style", valueToken[0]);
          this.setSpecifiedValue("border-bottom-style", valueToken[2]);
          this.setSpecifiedValue("border-left-style", valueToken[1]);
          this.setSpecifiedValue("border-right-style", valueToken[1]);
        }
        else if(tokens == 4)
        {
          // With four tokens the sides go clockwise from the top: "a b c d" gives top a, right b,
          // bottom c, left d.
          this.setSpecifiedValue("border-top-style", valueToken[0]);
          this.setSpecifiedValue("border-bottom-style", valueToken[2]);
          this.setSpecifiedValue("border-left-style", valueToken[3]);
          this.setSpecifiedValue("border-right-style", valueToken[1]);
        }
      }
      else if(name.equals("border-color"))
      {
        // Same side mapping as border-style, applied to the four border colors.
        if(tokens == 1)
        {
          this.setSpecifiedValue("border-top-color", valueToken[0]);
          this.setSpecifiedValue("border-bottom-color", valueToken[0]);
          this.setSpecifiedValue("border-left-color", valueToken[0]);
          this.setSpecifiedValue("border-right-color", valueToken[0]);
        }
        else if(tokens == 2)
        {
          this.setSpecifiedValue("border-top-color", valueToken[0]);
          this.setSpecifiedValue("border-bottom-color", valueToken[0]);
          this.setSpecifiedValue("border-left-color", valueToken[1]);
          this.setSpecifiedValue("border-right-color", valueToken[1]);
        }
        else if(tokens == 3)
        {
          this.setSpecifiedValue("border-top-color", valueToken[0]);
          this.setSpecifiedValue("border-bottom-color", valueToken[2]);
          this.setSpecifiedValue("border-left-color", valueToken[1]);
          this.setSpecifiedValue("border-right-color", valueToken[1]);
        }
        else if(tokens == 4)
        {
          this.setSpecifiedValue("border-top-color", valueToken[0]);
          this.setSpecifiedValue("border-bottom-color", valueToken[2]);
          this.setSpecifiedValue("border-left-color", valueToken[3]);
          this.setSpecifiedValue("border-right-color", valueToken[1]);
        }
      }
      else if(name.equals("border-width"))
      {
        // Same side mapping again, for widths: "1pt 2pt 3pt" gives top 1pt, left and right 2pt,
        // bottom 3pt.
        if(tokens == 1)
        {
          this.setSpecifiedValue("border-top-width", valueToken[0]);
          this.setSpecifiedValue("border-bottom-width", valueToken[0]);
          this.setSpecifiedValue("border-left-width", valueToken[0]);
          this.setSpecifiedValue("border-right-width", valueToken[0]);
        }
        else if(tokens == 2)
        {
          this.setSpecifiedValue("border-top-width", valueToken[0]);
          this.setSpecifiedValue("border-bottom-width", valueToken[0]);
          this.setSpecifiedValue("border-left-width", valueToken[1]);
          this.setSpecifiedValue("border-right-width", valueToken[1]);
        }
        else if(tokens == 3)
        {
          this.setSpecifiedValue("border-top-width", valueToken[0]);
          this.setSpecifiedValue("border-bottom-width", valueToken[2]);
          this.setSpecifiedValue("border-left-width", valueToken[1]);
          this.setSpecifiedValue("border-right-width", valueToken[1]);
        }
        else if(tokens == 4)
        {
          this.setSpecifiedValue("border-top-width", valueToken[0]);
          this.setSpecifiedValue("border-bottom-width", valueToken[2]);
          this.setSpecifiedValue("border-left-width", valueToken[3]);
          this.setSpecifiedValue("border-right-width", valueToken[1]);
        }
      }
      else if(name.equals("border-top") || name.equals("border-bottom") || name.equals("border-left") || name.equals("border-right"))
      {
        // Scratch width, style and color attributes classify each token. Every token is tried
        // against all three on its own. A token accepted by more than one sets each of those
        // components, and a later accepted token overwrites an earlier one.
        AttributeBorderWidth tmpW = new AttributeBorderWidth("w", new Numeric(), true);
        AttributeBorderStyle tmpS = new AttributeBorderStyle("s", new Literal("none"), true);
        AttributeColor tmpC = new AttributeColor("c", new Color("#000000"), true);

        for(int j=0; j<tokens; j++)
        {      
          // name is the side shorthand itself, so border-left leads to border-left-width,
          // border-left-style and border-left-color.
          Value newComputedValue = tmpW.computeNewComputedValue(new Expression(valueToken[j]), this, this.getAttributeStack(name+"-width"));
          if(newComputedValue != null)
          {
            this.setSpecifiedValue(name+"-width", valueToken[j]);
          }

          newComputedValue = tmpS.computeNewComputedValue(new Expression(valueToken[j]), this, this.getAttributeStack(name+"-style"));
          if(newComputedValue != null)
          {
            this.setSpecifiedValue(name+"-style", valueToken[j]);
          }

          newComputedValue = tmpC.computeNewComputedValue(new Expression(valueToken[j]), this, this.getAttributeStack(name+"-color"));
          if(newComputedValue != null)
          {
            this.setSpecifiedValue(name+"-color", valueToken[j]);
          }
        }
      }
      else if(name.equals("border"))
      {
        // Here name+"-width" is border-width, itself a shorthand, so accepted tokens go back
        // through this method and spread to all four sides. For example, a token accepted as a
        // width sets all four side widths to it.
        AttributeBorderWidth tmpW = new AttributeBorderWidth("w", new Numeric(), true);
        AttributeBorderStyle tmpS = new AttributeBorderStyle("s", new Literal("none"), true);
        AttributeColor tmpC = new AttributeColor("c", new Color("#000000"), true);

        for(int j=0; j<tokens; j++)
        {      
          Value newComputedValue = tmpW.computeNewComputedValue(new Expression(valueToken[j]), this, this.getAttributeStack(name+"-width"));
          if(newComputedValue != null)
          {
            this.setSpecifiedValueResolvingShorthands(name+"-width", valueToken[j]);
            // The recursive call sets the warning flag back to true when it returns, so it is
            // switched off again before the next trial.
            this.showUnexpectedClassWarnings = false;
          }

          newComputedValue = tmpS.computeNewComputedValue(new Expression(valueToken[j]), this, this.getAttributeStack(name+"-style"));
          if(newComputedValue != null)
          {
            this.setSpecifiedValueResolvingShorthands(name+"-style", valueToken[j]);
            this.showUnexpectedClassWarnings = false;
          }

          newComputedValue = tmpC.computeNewComputedValue(new Expression(valueToken[j]), this, this.getAttributeStack(name+"-color"));
          if(newComputedValue != null)
          {
            this.setSpecifiedValueResolvingShorthands(name+"-color", valueToken[j]);
            this.showUnexpectedClassWarnings = false;
          }
        }
      }
      else if(name.equals("margin"))
      {
        // Same one-to-four side mapping as the border shorthands; zero or more than four tokens
        // leave the margins unchanged.
        if(tokens == 1)
        {
          this.setSpecifiedValue("margin-top", valueToken[0]);
          this.setSpecifiedValue("margin-bottom", valueToken[0]);
          this.setSpecifiedValue("margin-left", valueToken[0]);
          this.setSpecifiedValue("margin-right", valueToken[0]);
        }
        else if(tokens == 2)
        {
          this.setSpecifiedValue("margin-top", valueToken[0]);
          this.setSpecifiedValue("margin-bottom", valueToken[0]);          
          this.setSpecifiedValue("margin-left", valueToken[1]);
          this.setSpecifiedValue("margin-right", valueToken[1]);
        }
        else if(tokens == 3)
        {
          this.setSpecifiedValue("margin-top", valueToken[0]);
          this.setSpecifiedValue("margin-bottom", valueToken[2]);          
          this.setSpecifiedValue("margin-left", valueToken[1]);
          this.setSpecifiedValue("margin-right", valueToken[1]);
        }
        else if(tokens == 4)
        {
          this.setSpecifiedValue("margin-top", valueToken[0]);
          this.setSpecifiedValue("margin-bottom", valueToken[2]);
          this.setSpecifiedValue("margin-left", valueToken[3]);
          this.setSpecifiedValue("margin-right", valueToken[1]);
        }
      }
      else if(name.equals("padding"))
      {
        // Same mapping for padding: "1pt 2pt 3pt 4pt" gives top 1pt, right 2pt, bottom 3pt, left
        // 4pt.
        if(tokens == 1)
        {
          this.setSpecifiedValue("padding-top", valueToken[0]);
          this.setSpecifiedValue("padding-bottom", valueToken[0]);
          this.setSpecifiedValue("padding-left", valueToken[0]);
          this.setSpecifiedValue("padding-right", valueToken[0]);
        }
        else if(tokens == 2)
        {
          this.setSpecifiedValue("padding-top", valueToken[0]);
          this.setSpecifiedValue("padding-bottom", valueToken[0]);          
          this.setSpecifiedValue("padding-left", valueToken[1]);
          this.setSpecifiedValue("padding-right", valueToken[1]);
        }
        else if(tokens == 3)
        {
          this.setSpecifiedValue("padding-top", valueToken[0]);
          this.setSpecifiedValue("padding-bottom", valueToken[2]);          
          this.setSpecifiedValue("padding-left", valueToken[1]);
          this.setSpecifiedValue("padding-right", valueToken[1]);
        }
        else if(tokens == 4)
        {
          this.setSpecifiedValue("padding-top", valueToken[0]);
          this.setSpecifiedValue("padding-bottom", valueToken[2]);
          this.setSpecifiedValue("padding-left", valueToken[3]);
          this.setSpecifiedValue("padding-right", valueToken[1]);
        }
      }
      else if(name.equals("font"))
      {
        // Scratch attributes classify tokens. Style, variant and weight are reset to normal before
        // the tokens are read, so any of them not named in the value ends up normal. font-size,
        // line-height and font-family keep their earlier specified values unless set below.
        AttributeFontStyle tmpFS = new AttributeFontStyle("fs", new Expression("normal"), true);
        AttributeFontVariant tmpFV = new AttributeFontVariant("fv", new Expression("normal"), true);
        AttributeFontWeight tmpFW = new AttributeFontWeight("fw", new Expression("normal"), true);
        AttributeFontSize tmpFS2 = new AttributeFontSize("fs", new Expression("medium"), true);
        AttributeLineHeight tmpLH = new AttributeLineHeight("lh", new Expression("medium"), true);
        AttributeFontFamily tmpFF = new AttributeFontFamily("ff", new Expression("\"Times New Roman\""), true);

        this.setSpecifiedValue("font-style", "normal");
        this.setSpecifiedValue("font-variant", "normal");
        this.setSpecifiedValue("font-weight", "normal");

        if(tokens == 0)
        {
        }
        else if(valueToken[0].equals("inherit"))
        {
          // inherit as the first token marks all six font components as inherit; any further
          // tokens are ignored.
          this.setSpecifiedValue("font-style", "inherit");
          this.setSpecifiedValue("font-variant", "inherit");
          this.setSpecifiedValue("font-weight", "inherit");
          this.setSpecifiedValue("font-size", "inherit");
          this.setSpecifiedValue("line-height", "inherit");
          this.setSpecifiedValue("font-family", "inherit");
        }
        else if(valueToken[0].equals("icon"))
        {
          // The six system font keywords, checked only as the first token, set just font-family to
          // Courier and ignore the rest of the value.
          this.setSpecifiedValue("font-family", "Courier");
        }
        else if(valueToken[0].equals("caption"))
        {
          this.setSpecifiedValue("font-family", "Courier");
        }
        else if(valueToken[0].equals("menu"))
        {
          this.setSpecifiedValue("font-family", "Courier");
        }
        else if(valueToken[0].equals("message-box"))
        {
          this.setSpecifiedValue("font-family", "Courier");
        }
        else if(valueToken[0].equals("small-caption"))
        {
          this.setSpecifiedValue("font-family", "Courier");
        }
        else if(valueToken[0].equals("status-bar"))
        {
          this.setSpecifiedValue("font-family", "Courier");
        }
        else
        {
          // Tokens are read left to right, and normal is skipped because the resets above already
          // applied it. Before a size is found, a token is tried as style, then variant, then
          // weight, then size, and the first to accept it takes it. Tokens that none accept are
          // ignored. If no size is ever found, font-family is left alone.
          boolean fontSizeFound = false;
          for(int j=0; j<tokens; j++)
          {      
            if(valueToken[j].equals("normal") == false)
            {
              if(fontSizeFound == true)   // the remaining tokens after the size form the family
              {
                // For "12pt/14pt Times New Roman", the first token sets size and line height. The
                // family string then becomes "Times New Roman " with a trailing space from this
                // join, and it is set only if the family trial accepts it.
                StringBuffer sb = new StringBuffer();
                for(int k=j; k<tokens; k++)
                {
                  sb.append(valueToken[k]);
                  sb.append(" ");
                }

                String fontFamilyNotation = sb.toString();
                Value newComputedValue = tmpFF.computeNewComputedValue(new Expression(fontFamilyNotation), this, this.getAttributeStack("font-family"));
                if(newComputedValue != null)
                {
                  this.setSpecifiedValue("font-family", fontFamilyNotation);
                }

                // The break ends the scan, so the family takes every remaining token and nothing
                // after the size is classified as style, variant or weight.
                break;
              }

              // indexOf > 0 needs at least one character before the slash; a token that starts
              // with / falls through to the trials. 12pt/14pt splits into font-size 12pt and
              // line-height 14pt, both set without any trial computation.
              if(valueToken[j].indexOf('/') > 0)
              {          
                this.setSpecifiedValue("font-size", valueToken[j].substring(0, valueToken[j].indexOf('/')));
                this.setSpecifiedValue("line-height", valueToken[j].substring(1+valueToken[j].indexOf('/')));

                fontSizeFound = true;
              }
              else
              {
                Value newComputedValue = tmpFS.computeNewComputedValue(new Expression(valueToken[j]), this, this.getAttributeStack("font-style"));
                if(newComputedValue != null)
                {
                  this.setSpecifiedValue("font-style", valueToken[j]);
                }
                else
                {
                  newComputedValue = tmpFV.computeNewComputedValue(new Expression(valueToken[j]), this, this.getAttributeStack("font-variant"));
                  if(newComputedValue != null)
                  {
                    this.setSpecifiedValue("font-variant", valueToken[j]);
                  }
                  else
                  {
                    newComputedValue = tmpFW.computeNewComputedValue(new Expression(valueToken[j]), this, this.getAttributeStack("font-weight"));
                    if(newComputedValue != null)
                    {
                      this.setSpecifiedValue("font-weight", valueToken[j]);
                    }
                    else
                    {
                      // Size is tried last, after weight. An accepted size makes the next
                      // non-normal token the start of the family.
                      newComputedValue = tmpFS2.computeNewComputedValue(new Expression(valueToken[j]), this, this.getAttributeStack("font-size"));
                      if(newComputedValue != null)
                      {
                        this.setSpecifiedValue("font-size", valueToken[j]);

                        fontSizeFound = true;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      else if(name.equals("..."))
      {
      }
      else
      {
        // Reached only by a name declared as a shorthand that has no branch above; the process
        // exits with status -1.
        System.out.println("Programming Error: This (" + name + ") is an unhandled shorthand! The system terminates now.");
        System.exit(-1);
      }

      this.showUnexpectedClassWarnings = true;
    }

    return result;
  }

  /**
   * Wraps the raw string in a new Expression and hands it to the named stack. An unknown name,
   * including any shorthand, is ignored without error, and the result stays false on both paths.
   */
  public boolean setSpecifiedValue(String name, String value)
  {
    boolean result = false;

    AttributeStack attributeStack = getAttributeStack(name);

    if(attributeStack != null)
    {
      attributeStack.setSpecifiedValue(new Expression(value));
    }
    else
    {
      result = false;
    }

    return result;
  }

  /**
   * Returns null for a name that is not a registered attribute, which includes every shorthand
   * name.
   */
  public AttributeStack getAttributeStack(String name)
  {
    AttributeStack attributeStack = null;

    if(this.attributeNameToStackMapping.containsKey(name))
    {
      attributeStack = (AttributeStack)this.attributeNameToStackMapping.get(name);
    }

    return attributeStack;
  }

  /**
   * Stacks compute in the order they were appended, font-size first and color second. Border
   * post-processing runs only after all of them, so its zero widths replace the freshly computed
   * ones.
   */
  public void computeAndSetValues() throws XSLException
  {
    Enumeration enumeration = this.attributeStacks.elements();
    while(enumeration.hasMoreElements())
    {
      ((AttributeStack)enumeration.nextElement()).computeAndSetValues();
    }

    postProcessAttributes();
  }

  private void postProcessAttributes() throws XSLException
  {
    postProcessBorderStyle("border-top");
    postProcessBorderStyle("border-bottom");
    postProcessBorderStyle("border-left");
    postProcessBorderStyle("border-right");
  }

  // a border with style "none" gets a width of 0pt
  private void postProcessBorderStyle(String attributeName) throws XSLException
  {
    // Only the four side prefixes are passed in, so both derived names exist. The width's computed
    // and actual values both become 0pt when the style's computed value at index 0 prints as none.
    String styleName = attributeName+"-style";
    String widthName = attributeName+"-width";

    AttributeStack attributeStack = getAttributeStack(styleName);
    if(attributeStack.getComputedValue(0).toString().equals("none"))
    {
      AttributeStack innerAttributeStack = getAttributeStack(widthName);
      innerAttributeStack.setComputedValue(new Numeric("0pt"));
      innerAttributeStack.setActualValue(new Numeric("0pt"));
    }
  }

  /**
   * A null filter includes every attribute; otherwise only names present as keys are included.
   * Entries follow the append order and each ends in "; ", giving text such as "font-size: V;
   * color: W; ".
   */
  public String getAsStyle(Hashtable filter) throws XSLException
  {
    String style = "";

    Enumeration enumeration = this.attributeStacks.elements();
    while(enumeration.hasMoreElements())
    {
      AttributeStack attributeStack = (AttributeStack)enumeration.nextElement();

      if(filter == null || filter.containsKey(attributeStack.getAttribute().getName()))
      {
        String attributeNameValueAsStyle = attributeStack.getAttribute().getName()+": "+attributeStack.getActualValue(0).toString()+"; ";
        style = style+attributeNameValueAsStyle;
      }
    }

    return style;
  }

  /**
   * Returns only the actual value text, without the name. An unknown name, including a shorthand,
   * prints a message and exits the process.
   */
  public String getAsStyle(String name) throws XSLException
  {
    String style = "";

    AttributeStack attributeStack = getAttributeStack(name);

    if(attributeStack != null)
    {
      style = attributeStack.getActualValue(0).toString();
    }
    else
    {
      System.out.println("Programming Error: The attribute name \""+name+"\" is not declared! The system terminates now.");
      System.exit(-1);
    }

    return style;
  }

  /**
   * Joins the computed values of all stacks in append order, with no separator between them.
   */
  public String dumpAsString(Hashtable filter) throws XSLException
  {
    String style = "";

    Enumeration enumeration = this.attributeStacks.elements();
    while(enumeration.hasMoreElements())
    {
      AttributeStack attributeStack = (AttributeStack)enumeration.nextElement();
      String attributeNameValueAsStyle = attributeStack.getComputedValue(0).toString();
      style = style+attributeNameValueAsStyle;
    }

    return style;
  }

  /**
   * Prints a header, then a blank line before each stack's own dump, in append order.
   */
  public void dump() throws XSLException
  {
    System.out.println("table dump ----------------------------------------------------");

    Enumeration enumeration = this.attributeStacks.elements();
    while(enumeration.hasMoreElements())
    {
      System.out.println();
      ((AttributeStack)enumeration.nextElement()).dump();
    }
  }
}
