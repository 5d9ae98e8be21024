/*
 * Stack of property sets for nested style scopes. pushStack deep-copies the top so that changes
 * stay local, and popStack restores the outer set. Property lookups always read the top entry.
 */
package de.lanrovia.upcast.util.style;

import java.util.Stack;

public class StyleStateStack extends Stack {
	private StyleHandler owner = null;

	public StyleStateStack(StyleHandler owner) {
		this.owner = owner;

		// The base entry makes peek valid right after construction.
		push(new StyleProperties(owner, owner, true));
	}

	public StyleProperties peekStack() {
		return (StyleProperties) peek();
	}

	public StyleProperties pushStack() {
		StyleProperties newProps = peekStack().copyDeep();
		push(newProps);

		return newProps;
	}

	public StyleProperties popStack() {
		return (StyleProperties) pop();
	}

	public StyleProperty getProperty(String name) {
		return peekStack().getProperty(name);
	}

	public StyleProperty getProperty(int kind) {
		return peekStack().getProperty(kind);
	}

	public StyleFont getCurrentFont() {
		try {
			return (StyleFont) peekStack().getProperty(1);
		} catch (Exception e) {
			return null;
		}
	}

	public int getCurrentCodepage() {
		// -2 means the property is absent, so the first font proxy's codepage is tried next. A
		// result of -1 falls back to 1252.
		int codepage = peekStack().getPropertyAsInt(254, -2);

		if (codepage == -2) {
			StyleFont font = getCurrentFont();
			codepage = font != null ? font.getFontProxy(0).getCodepage() : -1;
		}

		if (codepage == -1) {
			codepage = 1252;
		}

		return codepage;
	}
}
