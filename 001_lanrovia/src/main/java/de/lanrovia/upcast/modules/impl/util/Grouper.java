package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.util.painter.MarkerInfoAttachment;
import de.lanrovia.upcast.util.painter.MarkerPainter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.XNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Aggregates segments marked for similar group properties into a
 * proxy element (whose name is passed as parameters).
 */
public class Grouper
{
	private String currentColor = null;
	private Module parent = null;
	private QualifiedName groupQName = null;

	public Grouper(Module parent, QualifiedName groupQName)
	{
		this.parent = parent;
		this.groupQName = groupQName;
	}

	private Pipeline getPipeline()
	{
		return parent.getPipeline();
	}

	private Module getModuleParent()
	{
		return parent;
	}

	private final TreeSet getMarkerColors()
	{
		// The marker colors are shared across the pipeline in this variable; an empty set is used
		// when it is absent.
		return (TreeSet) getModuleParent().getPipelineVariable("grouper:MarkerColors", new TreeSet());
	}

	// removes all marker colors and discards all painting info of the document
	private final void clearAllMarkerColors() throws UpcastException
	{
		getModuleParent().setPipelineVariable("grouper:MarkerColors", new TreeSet());
		discardAllPaintingInfo(getPipeline().getUpcastDocument().getDocumentElement());
	}

	// removes one marker color and discards its painting info in the document
	private final void clearMarkerColor(String markerColor) throws UpcastException
	{
		TreeSet colors = getMarkerColors();
		colors.remove(markerColor);
		// The reduced set is written back so that later modules no longer see this color.
		getModuleParent().setPipelineVariable("grouper:MarkerColors", colors);
		discardPaintingInfo(getPipeline().getUpcastDocument().getDocumentElement(), markerColor);
	}

	/**
	 * Must be called in order to do the actual grouping.
	 * Makes a complete pass over the document for each marker color,
	 * in the order given by the "GroupingColorOrder" parameter.
	 */
	public void groupAllColors()
	{
		try
		{
			// the TreeSet keeps the marker colors sorted alphabetically
			TreeSet sortedSet = getMarkerColors();

			// Allows for rearrangement and subselection of colors
			String colorSeparatorChars = " \t\n\r,;|/";

			// "alphabetic", "only" or any other value for a preferred order
			String colorOrderMode = getModuleParent().getParameterStringResolve("GroupingColorOrder", "alphabetic");

			String[] orderedMarkers = null;
			// order the Marker-Colors for processing
			if (colorOrderMode.equalsIgnoreCase("alphabetic")) // default
				orderedMarkers = (String[]) sortedSet.toArray(new String[0]);
			else
				if (colorOrderMode.equalsIgnoreCase("only"))
				{
					// In "only" mode the list is used exactly as given, including colors that
					// never occur.
					orderedMarkers = Utility.resolveArgumentString(getModuleParent().getParameterStringResolve("GroupingColors", ""), null, colorSeparatorChars);
				}
				else
				{
					// Colors named in GroupingColors come first, then the other occurring colors
					// alphabetically. With colors {blue, green, red} and "red, pink": [red, blue,
					// green]. "pink" does not occur and is skipped, and a repeated name is taken
					// only once because it is removed from the copy.
					orderedMarkers = new String[sortedSet.size()];
					// use preference ordering of color names:
					//  only colors that actually occur are taken over
					String[] desired = Utility.resolveArgumentString(getModuleParent().getParameterStringResolve("GroupingColors", ""), null, colorSeparatorChars);
					TreeSet lst = new TreeSet(sortedSet); // make copy!
					int ctr = 0;
					for (int i = 0; i < desired.length; i++)
					{
						if (lst.remove(desired[i]))
						{
							orderedMarkers[ctr] = desired[i];
							ctr++;
						}
					}
					// append unspecified colors
					String[] remainingColors = (String[]) lst.toArray(new String[0]);
					for (int i = 0; i < remainingColors.length; i++)
					{
						orderedMarkers[ctr] = remainingColors[i];
						ctr++;
					}
				}

			// process all tags sequentially, but as a whole
			if (getPipeline().getUpcastDocument().getDocumentElement() != null)
			{
				for (int i = 0; i < orderedMarkers.length; i++)
				{
					// set the active marker we're currently processing
					setCurrentColor(orderedMarkers[i]);
					getModuleParent().getProgressMeter().setStatusText("grouping '" + getCurrentColor() + "'");
					getModuleParent().issueDebug(4, "grouping elements for color '" + getCurrentColor() + "'");

					// and process them all
					process(getPipeline().getUpcastDocument().getDocumentElement());
				}
			}
			else
				getModuleParent().issueDebug(1, "cannot run Grouper on document (it is empty)");

			// Runs even for an empty document. Afterwards no colors or painting info remain, so
			// each marking is grouped only once.
			clearAllMarkerColors();

		}
		catch (UpcastException e)
		{
			e.flushToLogger(getModuleParent().getLogger());
		}
	}

	public void groupSingleColor(String markerColor)
	{
		try
		{
			// set the active marker we're currently processing
			setCurrentColor(markerColor);
			getModuleParent().getProgressMeter().setStatusText("grouping '" + getCurrentColor() + "'");
			getModuleParent().issueDebug(4, "grouping elements for color '" + getCurrentColor() + "'");

			// and process them all
			process(getPipeline().getUpcastDocument().getDocumentElement());

			// Only this color and its painting info are discarded; other colors stay pending.
			clearMarkerColor(markerColor);
		}
		catch (UpcastException e)
		{
			e.flushToLogger(getModuleParent().getLogger());
		}
	}

	/**
	 * This method process the document child-by-child
	 * and invokes grouping on ancestor-level.
	 *
	 * @param documentNode node whose children are processed
	 */
	private void process(Node documentNode) throws UpcastException
	{
		NodeList nl = documentNode.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++)
		{
			XNode xn = null;
			Node n = nl.item(i);

			xn = getPipeline().getUpcastDocument().getXNode(n);

			// retrieve locally defined markers
			MarkerInfoAttachment markerInfo = xn.getMarkerInfo(getCurrentColor());
			// Children are grouped before their parent level, so inner groups exist before the
			// outer level is wrapped.
			if (n.getNodeType() == Node.ELEMENT_NODE)
				process(n); // recursion
			if (markerInfo != null)
			{
				appendToGroupingHistoryLog(getPipeline(), n, " || MarkerInfo[" + getCurrentColor() + "]=" + markerInfo);
				// try the painter algorithms in order until one matches
				{
					ArrayList algos = markerInfo.entries;
					if (algos != null)
						for (int j = 0; j < algos.size(); j++)
							try
							{
								// Painters are tried in the listed order and the first that
								// returns true ends the search. An exception from one painter is
								// ignored and the next is tried.
								MarkerPainter painterAlgo = MarkerPainter.getInstanceFromKey(algos.get(j).toString());

								boolean done = painterAlgo.paint(getPipeline(), getCurrentColor(), nl, i);

								if (done)
								{
									appendToGroupingHistoryLog(getPipeline(), n, " p:" + algos.get(j).toString() + "=MATCH!");
									break;
								}
								else
									appendToGroupingHistoryLog(getPipeline(), n, " p:" + algos.get(j).toString() + "=FAIL");
							} // try
							catch (Exception e)
							{
							}
					else
						appendToGroupingHistoryLog(getPipeline(), n, " p:NO PAINTERS!");
				}
			} // if marker defined for current color
		}
		// Runs once per parent after all children have been processed.
		group(documentNode, nl, getCurrentColor());
	}

	/**
	 * Helper method to create a group element.
	 * Only created if the fragment has child nodes;
	 * otherwise the (empty) fragment itself is returned.
	 */
	private Node createGroup(QualifiedName qname, String type, DocumentFragment f, HashMap paintAttributes, HashMap paintValues)
	{
		// An empty fragment is returned unchanged; appending it adds nothing.
		if (f.hasChildNodes())
		{
			Element e = getPipeline().getUpcastDocument().createQualifiedElement(qname.getNamespaceURI(), qname.getPrefix(), qname.getLocalName());
			getPipeline().getUpcastDocument().setUpcastAttribute(e, "type", type);

			// apply paint attributes
			{
				Iterator iter = paintAttributes.keySet().iterator();
				while (iter.hasNext())
				{
					MarkerInfoAttachment.PaintAttribute paintAttr = (MarkerInfoAttachment.PaintAttribute) paintAttributes.get(iter.next());

					getPipeline().getUpcastDocument().setAttributeNS(e, paintAttr.namespaceName,
							XMLTools.makeValidXMLName(paintAttr.localAttname), paintAttr.value);
				}
				paintAttributes.clear(); // reset what we painted
			}

			XNode xe = getPipeline().getUpcastDocument().getXNode(e);

			// Every group except uci:inline gets a base style with left indent 0.
			if (!(qname.getLocalName().equals("inline") && qname.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-internal")))
			{
				RtfStyle s = xe.getBaseStyle();
				if (s == null)
					s = new RtfStyle(getModuleParent().getFilter());
				s.setLeftMargin(0);
				xe.setBaseStyle(s);
			}
			// apply added or overridden upcast attributes
			{
				Iterator iter = paintValues.keySet().iterator();
				while (iter.hasNext())
				{
					try
					{
						String ns = (String) iter.next();
						xe.setUPLValue(new QualifiedName(ns), (UPLValue) paintValues.get(ns));
					}
					catch (UpcastException e1)
					{
						getModuleParent().issueError(e1.toString());
					}
				}
				paintValues.clear(); // reset what we applied
			}

			e.appendChild(f);

			return e;
		}
		else
			return f;
	}

	/**
	 * Invoked by process(), it does the actual parent-level
	 * wrapping of grouped children: all children of the node
	 * are scanned and assembled into groups.
	 */
	private void group(Node n, NodeList nl, String currentColor) throws UpcastException
	{
		DocumentFragment groups = getPipeline().getUpcastDocument().createDocumentFragment(); // group-consolidated nodes
		DocumentFragment candidates = getPipeline().getUpcastDocument().createDocumentFragment(); // candidates for grouping

		boolean inGroup = false;
		HashMap attributes = new HashMap();
		HashMap values = new HashMap();

		QualifiedName groupQName = null;

		if (this.groupQName != null)
			groupQName = this.groupQName;
		else
			// -- default semantic (depending on surrounding elements)
			{
				// Default group element: uci:block, or uci:inline when n is or lies inside a par
				// element.
				groupQName = new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", "uci", "block");
				if (n instanceof Element &&
						XMLTools.findNamedAncestorOrSelf(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", "par"), (Element) n) != null)
					groupQName = new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", "uci", "inline");
			}

		// The loop drains the live child list: every appendChild moves the node out of n, so
		// item(0) is always the next unhandled child.
		while (nl.getLength() > 0)
		{
			Node o = nl.item(0); // appending the child elsewhere removes it from nl
			MarkerInfoAttachment markerInfo = getPipeline().getUpcastDocument().getXNode(o).getMarkerInfo(currentColor);

			appendToGroupingHistoryLog(getPipeline(), o, " ## [" + currentColor + "]=");

			if (markerInfo != null && markerInfo.selected)
			{
				// A start marker while a group is open closes that group first, so adjacent ranges
				// become separate groups.
				if (markerInfo.isStart)
				{
					if (inGroup)
					{
						groups.appendChild(createGroup(groupQName, currentColor, candidates, attributes, values));
						candidates = getPipeline().getUpcastDocument().createDocumentFragment();
					}
					appendToGroupingHistoryLog(getPipeline(), o, "STARTGROUP ");
				}
				// Paint attributes of all members are merged; a later member overrides a key set
				// by an earlier one. createGroup clears them once applied.
				if (markerInfo.getPaintAttributes() != null)
				{
					attributes.putAll(markerInfo.getPaintAttributes());
					values.putAll(markerInfo.getPaintValues());
				}
				candidates.appendChild(o);
				inGroup = true;
				appendToGroupingHistoryLog(getPipeline(), o, "ADDGROUP ");
				if (markerInfo.isEnd)
				{
					inGroup = false;
					groups.appendChild(createGroup(groupQName, currentColor, candidates, attributes, values));
					candidates = getPipeline().getUpcastDocument().createDocumentFragment();
					appendToGroupingHistoryLog(getPipeline(), o, "ENDGROUP ");
				}
			}
			else
			{
				// An unmarked node closes any open group and is kept as is.
				if (inGroup)
				{
					inGroup = false;
					groups.appendChild(createGroup(groupQName, currentColor, candidates, attributes, values));
					candidates = getPipeline().getUpcastDocument().createDocumentFragment();
				}
				groups.appendChild(o);
				appendToGroupingHistoryLog(getPipeline(), o, "NOGROUP ");
			}
		}

		// append groups to the respective parent
		// now that we're done with all of them
		if (inGroup)
			groups.appendChild(createGroup(groupQName, currentColor, candidates, attributes, values));
		// All children return to n in their original order, with grouped runs wrapped.
		n.appendChild(groups);
	}

	/**
	 * @param n node to discard painting info from
	 */
	private void discardAllPaintingInfo(Node n) throws UpcastException
	{
		XNode xn = null;

		// Null ends the recursion, so a missing document element is accepted.
		if (n == null)
			return;

		xn = getPipeline().getUpcastDocument().getXNode(n);

		xn.discardPaintInfo();

		// now do all children
		NodeList nl = n.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			discardAllPaintingInfo(nl.item(i)); // recursion
		}
	}

	private void discardPaintingInfo(Node n, String color) throws UpcastException
	{
		XNode xn = null;

		if (n == null)
			return;

		xn = getPipeline().getUpcastDocument().getXNode(n);

		xn.discardPaintInfo(color);

		// now do all children
		NodeList nl = n.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			discardPaintingInfo(nl.item(i), color); // recursion
		}
	}

	private final String getCurrentColor()
	{
		return this.currentColor;
	}

	private final void setCurrentColor(String argValue)
	{
		this.currentColor = argValue;
	}

	// grouping history logging is disabled; does nothing
	public static void appendToGroupingHistoryLog(Pipeline pipe, Node n, String text)
	{
	}

	// shorter names for groupAllColors and appendToGroupingHistoryLog, used by the UPL runner and the paint rules
	public void run()
	{
		groupAllColors();
	}

	public static void trace(Pipeline pipe, Node n, String text)
	{
		appendToGroupingHistoryLog(pipe, n, text);
	}
}
