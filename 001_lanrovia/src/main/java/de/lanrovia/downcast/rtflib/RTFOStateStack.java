/*
 * Keeps a stack of property lists that tracks the formatting state while RTF is written. The
 * constructor pushes a base list for the owner document. pushStack puts a deep copy of the top
 * list on the stack, so a nested element can change settings without touching its parent's state,
 * and popStack restores the previous state. Each push must be matched by a pop. All getters and
 * setters act only on the top list, turning missing values into defaults or errors.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.util.Stack;

public class RTFOStateStack extends Stack {


  private RTFODocument owner = null;


  public RTFOStateStack(RTFODocument _owner)
  {
	super();

	owner = _owner;

	// create new property list and support info
	RTFOPropertyList psh = new RTFOPropertyList(_owner, _owner, true);
	// The base list keeps the stack non-empty, so the getters have a list for peek() to return
	// until that base is itself popped.
	push(psh);
	return;
  }


  // Get current property list
  public RTFOPropertyList getCurrentProperties()
  {
	return (RTFOPropertyList)peek();
  }


  // Get top-level property list
  private RTFOPropertyList peekStack()
  {
	return (RTFOPropertyList)peek();
  }


  // Set new state on top of stack
  public RTFOPropertyList pushStack()
  {
	// Copying deep means later setters on the new top cannot change the list below it.
	RTFOPropertyList newPSH = peekStack().copyDeep();
	push(newPSH);
	return newPSH;
  }


  // Remove top-level state
  public RTFOPropertyList popStack()
  {
	return (RTFOPropertyList)pop();
  }


  private RTFOProperty getProperty(String prop)
  {
	return peekStack().getProperty(prop);
  }


  private RTFOProperty getProperty(int prop)
  {
	return peekStack().getProperty(prop);
  }


  // Return current font
  public RTFOFont getCurrentFont()
  {
	try {
	    // Returns null when the font-family property is missing or is not an RTFOFont.
	    return (RTFOFont)peekStack().getProperty(PropertyConstants.kCSS_FontFamily);
	} catch (Exception ex) {
		return null;
	}
  }


  public int getCurrentCodepage()
  {
	// -2 marks that no codepage is set on the current list, and -1 marks an undefined one. For
	// example, with no codepage property the first font proxy's codepage is used; if that is -1,
	// the result is 1252.
	int cp = peekStack().getPropertyAsInt(PropertyConstants.kCSS_Codepage, -2);
	if (cp == -2) {
	  // current codepage not resolved yet, look up in current font
	  cp = getCurrentFont().getFontProxy(0).getCodepage();
	}
	if (cp == -1) {
	  // undefined -- default to windows-1252
	  cp = 1252;
	}
	return cp;
  }


  public int getCurrentContentWidthInTwips()
  {
	// -1 marks a missing width. This overload turns that into an error, while callers that can
	// cope call the other overload with their own default.
	int twips = getCurrentContentWidthInTwips(-1);
	if (twips == -1)
	  throw new UpcastException("severe error: width property value (in twips) not available on property stack");
	return twips;
  }


  public int getCurrentContentWidthInTwips(int defVal)
  {
	return peekStack().getPropertyAsTwips(PropertyConstants.kCSS_Width, defVal);
  }


  public void setContentWidthInTwips(int twips)
  {
	peekStack().setPropertyTwips(PropertyConstants.kCSS_Width, twips);
	return;
  }


  public int getCurrentLeftIndentInTwips(int defVal)
  {
	return peekStack().getPropertyAsTwips(PropertyConstants.kCSS_LeftIndent, defVal);
  }


  public void setLeftIndentInTwips(int twips)
  {
	peekStack().setPropertyTwips(PropertyConstants.kCSS_LeftIndent, twips);
	return;
  }


  public void setFont(RTFOProperty font)
  {
	// The font goes through setPropertyNoCopy, unlike the other setters, which build a new
	// CSSValue.
	peekStack().setPropertyNoCopy(font);
	return;
  }


  public void setTableNesting(int t)
  {
	// Tables push a state and store the nesting one higher, so a table inside a table reads 2
	// here; after its pop, the outer value 1 is seen again.
	peekStack().setProperty(PropertyConstants.kCSS_TableNesting, CSSValue.createInt(t));
	return;
  }


  public int getCurrentTableNesting()
  {
	return peekStack().getPropertyAsInt(PropertyConstants.kCSS_TableNesting, 0);
  }


  public void setUnicodeSkipCount(int skipBytes)
  {
	peekStack().setProperty(PropertyConstants.kCSS_UnicodeSkipCount, CSSValue.createInt(skipBytes));
	return;
  }


  public int getCurrentUnicodeSkipCount(int defVal)
  {
	return peekStack().getPropertyAsInt(PropertyConstants.kCSS_UnicodeSkipCount, defVal);
  }


  public void setCodepage(int cp)
  {
	peekStack().setProperty(PropertyConstants.kCSS_Codepage, CSSValue.createInt(cp));
	return;
  }

}
