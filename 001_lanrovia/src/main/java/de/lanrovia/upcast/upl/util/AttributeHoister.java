package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Works out where the hoisted attribute's effective value is shared by a whole subtree. It writes
 * that value as the final attribute on the highest element covering it, but only within the
 * context node's subtree. Excluded element names never receive it.
 */
public class AttributeHoister {

	private Context context = null;

	private UPLRunner uplDelegate = null;

	private UPLId hoistedAttr = null;
	private UPLId finalAttr = null;
	private UPLId compareFunction = null;
	private UPLList finalExcludes = null;

	private NamespaceManager uplnsm = null;

	// constructors

	public AttributeHoister(NamespaceManager uplnsm, Context context, UPLId hoistedAttr, UPLId finalAttr, UPLId compareFunction, UPLList finalExcludes) {
		this.context = context;
		this.uplDelegate = context.getRunner();

		this.hoistedAttr = hoistedAttr;
		this.finalAttr = finalAttr;
		this.compareFunction = compareFunction;
		this.finalExcludes = finalExcludes;

		this.uplnsm = uplnsm;
	}

	public AttributeHoister(NamespaceManager uplnsm, Context context, UPLId hoistedAttr, UPLId finalAttr) {
		this(uplnsm, context, hoistedAttr, finalAttr, null, null);
	}

	private UPLRunner getUPLRunner() {
		return uplDelegate;
	}

	// operations

	public void hoist() throws UPLException {
		// Only an element can be the context node. Traversal below still starts at the document
		// root.
		if (context.getContextNode().getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
			throw new UPLEvalException("attribute hoisting can only be called on element nodes");
		}

		Element root = context.getComponent().getPipeline().getDocument().getDocumentElement();
		Context rootContext = new Context(root, this.context.getComponent(),
				this.context.getRunner(), true);
		UPLValue defaultReset = rootContext.getAttributeByXPath(null, null, QualifiedName.fromEngineName(hoistedAttr.getQualifiedName()));
		// Starting at the root lets values set on ancestors reach the context node as the reset
		// value. Attributes are written only where isPartOfLocalHoister is true.
		hoistRecursively(root, defaultReset, root == context.getContextNode());
	}

	// recursively does all the work:
	// returns null when the values of the descendants differ, otherwise
	// the common value
	private UPLValue hoistRecursively(Element elem, UPLValue resetValue, boolean isPartOfLocalHoister) throws UPLException {
		// Stays true for an element with no children, so such a leaf returns its reset value.
		boolean swallowedAllDescendants = true;

		// look for the hoisted attribute on this node, use it if found
		Context elemContext = new Context(elem, this.context.getComponent(),
				this.context.getRunner(), true);
		// A value on this element replaces the inherited one for the element and all its
		// descendants.
		UPLValue newResetVal = elemContext.getAttributeByXPath(null, null, QualifiedName.fromEngineName(hoistedAttr.getQualifiedName()));
		if (newResetVal != null) {
			resetValue = newResetVal;
		}

		UPLValue result = null;

		// swallow final value on descendants? (used for recursive calls)
		isPartOfLocalHoister |= elem == context.getContextNode();

		Node childNode;
		NodeList allChildren = elem.getChildNodes();
		for (int childNodeNum = 0; childNodeNum < allChildren.getLength(); childNodeNum++) {
			childNode = allChildren.item(childNodeNum);
			if (childNode instanceof Element) {
				// recursively descend, see if final value can be swallowed from there
				UPLValue lastChildFinalValue = hoistRecursively((Element) childNode, resetValue, isPartOfLocalHoister);
				// Only the node at index 0 seeds result, element or not. Later children are
				// compared against it and never replace it.
				if (childNodeNum == 0) {
					// set the first children value as the state
					result = lastChildFinalValue;
				}

				// check, if this value delivered from the child node is the same as other values stemming from other children
				boolean isValueEqual = isSameValue(result, lastChildFinalValue);

				// A null result takes the else branch, so a first child whose subtree differs
				// blocks swallowing here.
				if (isPartOfLocalHoister && result != null && isValueEqual) {
					Context childContext = new Context(childNode, this.context.getComponent(),
							this.context.getRunner(), true);

					// verify, that child node is not black-listed for final values
					boolean allowedFinal = isAllowedFinalTarget(childContext);

					if (allowedFinal == true) {
						// the child's value equals the values of the other children,
						// so write it as a final value on the child
						childContext.setAttribute(QualifiedName.fromEngineName(finalAttr.getQualifiedName()), result.getAsString());
					}
				} else {
					// no
					swallowedAllDescendants = false;
				}
			} else {
				// remember the first reset value, as this is the first encountered
				// so if any subsequent node is different, we can not swallow all descendants!

				if (childNodeNum == 0) {
					// set first child reset value as result value
					result = resetValue;
				}

				// Non-element children match only if result is the same reset value object or an
				// equal value.
				swallowedAllDescendants &= (result == resetValue || (result != null && isSameValue(result, resetValue)));
			}
		}

		// can we swallow all children of this node?
		if (swallowedAllDescendants && isPartOfLocalHoister && result != null) {
			boolean allowedFinal = isAllowedFinalTarget(elemContext);
			if (allowedFinal == true) {
				// Writing here and then clearing the descendants' finals leaves the value only on
				// the highest covering element.
				elemContext.setAttribute(QualifiedName.fromEngineName(finalAttr.getQualifiedName()), result.getAsString());

				// hoist root values only a single time: remove all finals of descendants of this node
				elemContext.removeAttributes(uplnsm, "descendant::*", QualifiedName.fromEngineName(finalAttr.getQualifiedName()));
			}
		}

		// children swallowed all values: deliver their common value, or the reset value if there is none
		if (swallowedAllDescendants) {
			// Null here means no child gave a value, so this element's reset value stands.
			if (result == null) {
				result = resetValue;
			}
		} else {
			// there are differences in children, or no children swallowed value
			result = null;
		}

		// Null tells the parent that this subtree is not uniform.
		return result;
	}

	/**
	 * Two nulls are equal, and a null current value never matches a set one. A null last value
	 * accepts any current value.
	 */
	private boolean isSameValue(UPLValue lastValue, UPLValue currentValue) throws UPLEvalException {
		boolean isValueEqual = false;

		// judge, if compared content is same
		if (lastValue == null && currentValue == null) {
			isValueEqual = true;
		} else if (currentValue == null) {
			isValueEqual = false;
		} else if (lastValue == null) {
			// nothing' worked yet, take over this value
			isValueEqual = true;
		} else {
			// With any compareFunction set, comparing two non-null values throws.
			if (compareFunction != null) {
				throw new UPLEvalException("custom comparison function for hoistable attributes not yet supported");
			} else {
				isValueEqual = lastValue.equals(currentValue);
			}
		}

		return isValueEqual;
	}

	/**
	 * True when there is no exclude list. Each entry is cast to an id on every call.
	 */
	private boolean isAllowedFinalTarget(Context context) throws UPLValueException, UPLEvalException {
		boolean allowedFinal = true;

		if (finalExcludes != null) {
			// iterate all disallowed finals
			for (int i = 0; i < finalExcludes.getLength(); i++) {
				UPLValue exclude = finalExcludes.getValue(i);
				QualifiedName excludedName = exclude.getType() == UPLValue.kTYPE_STRING ? new QualifiedName(uplnsm, exclude.getAsString())
						: QualifiedName.fromEngineName(UPLId.castToId(null, exclude).getQualifiedName());
				if (context.isElementWithName(excludedName) == true) {
					allowedFinal = false;
					break;
				}
			}
		}

		return allowedFinal;
	}

}
