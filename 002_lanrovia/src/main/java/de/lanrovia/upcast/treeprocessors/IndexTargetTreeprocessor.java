/*
 * Rebuilds index-related floater elements in the internal DOM. A floater with subdoctype 18 loses
 * one CSS property across its subtree and has its paragraph children unwrapped into their content,
 * which is put in an inline element when the paragraph has character properties. A floater with
 * subdoctype 17 is rebuilt from its paragraphs into indexentry elements grouped by indexlevel.
 * Nested subdoctype-18 floaters are moved behind those entries and then processed again. Other
 * nodes are walked through processChildren.
 */
package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSProperties;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexTargetTreeprocessor extends TreeProcessor
{

	public IndexTargetTreeprocessor(Pipeline pp, RtfImporter m, DomHelper h)
	{
		super(pp, m, h);

	}

	@Override
	protected void processNode(Node node) throws UpcastException
	{
		// Without an importer module nothing is processed, not even children.
		if(getModule() == null)
			return;


		switch(node.getNodeType())
		{
			case Node.ELEMENT_NODE:
				Element element = (Element) node;
				String elementName = DomHelper.getInternalName(element);

				// Every floater reaching this test must carry an integer subdoctype, or parseInt
				// throws.
				if (elementName.equals("floater") && (Integer.parseInt(DomHelper.getInternalAttribute(element, "subdoctype")) == 18))
				{
					DocumentFragment df = getDocument().createDocumentFragment();

					// The property is stripped from the styles of the floater and all nodes below
					// it before any child is moved.
					setStyleRecursively(element, CSSProperties.translateToName(208));

					Node move;
					// Each pass detaches the current first child, either by moving its content out
					// and removing it or by appending it to the fragment. This is what advances
					// the loop.
					while((move = element.getFirstChild()) != null)
					{
						if (move.getNodeType() == Node.ELEMENT_NODE)
						{
							Element moveEl = (Element) move;
							String moveType;
							moveType = getStyleResolver().getInternalName(moveEl);

							if (moveType.equals("par"))
							{
								RtfStyle rtfCharformat = getStyleResolver().getUserInfo(moveEl).getCharacterStyle();
								// A fresh style receives a copy of the paragraph's character
								// properties. Only a non-empty copy leads to an inline wrapper,
								// and otherwise the content is moved bare.
								RtfStyle temp = new RtfStyle(getModule());

								if (rtfCharformat != null)
								{
									for(Object key : rtfCharformat.getCharacterProps().keySet())
									{
										temp.getCharacterProps().put(key, rtfCharformat.getCharacterProps().get(key));
									}

									if (temp.getCharacterProps().size() > 0)
									{
										//append as span element
										Element resultSpan = this.getStyleResolver().createInternalElement("inline");

										getStyleResolver().getUserInfo(resultSpan).setCharacterStyle(temp);
										// the inline's own character differences, which IntDtdPreparer turns into markup
										getStyleResolver().getUserInfo(resultSpan).setParagraphStyle(temp);

										try {
											XMLTools.moveChildren(moveEl, resultSpan);
											element.removeChild(moveEl);
										} catch (Exception e) {
											getLogger().detail("exception at #1 in IndexTargetTreeprocessor: " + e.getMessage());
										}
										df.appendChild(resultSpan);
									}
									else
									{
										try {
											XMLTools.moveChildren(moveEl, df);
											element.removeChild(moveEl);
										} catch (Exception e) {
											getLogger().detail("exception at #2 in IndexTargetTreeprocessor: " + e.getMessage());
										}
									}
								}
								else
								{
									//append as is
									try
									{
										XMLTools.moveChildren(moveEl, df);
										element.removeChild(moveEl);
									} catch (Exception e) {
										getLogger().detail("exception at #3 in IndexTargetTreeprocessor: " + e.getMessage());
									}
								}
							}
							else
							{
								df.appendChild(moveEl);
							}
						}
						else
						{
							df.appendChild(move);
						}
					}


					// add new df
					element.appendChild(df);
				}
				else if (elementName.equals("floater") && (Integer.parseInt(DomHelper.getInternalAttribute(element, "subdoctype")) == 17))
				{
					DocumentFragment df = getDocument().createDocumentFragment();

					// The prefix for the internal namespace is looked up or assigned so the XPath
					// expressions below can name internal elements and attributes.
					String upcastNamespace = getStyleResolver().getNamespaceContext().getOrAssignPrefix("http://www.infinity-loop.de/namespace/2006/upcast-internal");

					upcastNamespace += ":";

					// Grouping example: levels 1, 2, 2, 1 create an entry at level 1 and another
					// at level 2. The third and fourth paragraphs join the second entry after a
					// space, because oldLevel only rises and any level not above it continues the
					// current entry.
					int oldLevel = 0;
					Element lastNewEntry = null;
                    // Paragraphs are collected at any depth and in document order.
                    List paragraphs = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(), element,
						// only paragraphs outside any floater with subdoctype=18 (TOC)
						"descendant-or-self::" + upcastNamespace + "par" +
						"[not(ancestor::" + upcastNamespace + "floater[@"+ upcastNamespace + "subdoctype=" +
						"'" + 18 + "'])]");

					Iterator<Element> nodeIt = paragraphs.iterator();

					Element in;

					while(nodeIt.hasNext())
					{
						in = nodeIt.next();

						// Every selected paragraph must have an integer indexlevel.
						int newLevel = Integer.parseInt(DomHelper.getInternalAttribute((Element) in, "indexlevel"));

						//create character properties
						RtfStyle rtfCharformat = getStyleResolver().getUserInfo(in).getCharacterStyle();
						RtfStyle temp = new RtfStyle(getModule());

						//handle entry level
						if (newLevel <= oldLevel)
						{
							//append separator
							lastNewEntry.appendChild(getStyleResolver().createTextNode(" "));
						}
						else
						{
							//start new index entry node
							lastNewEntry = getStyleResolver().createInternalElement("indexentry");

							df.appendChild(lastNewEntry);

							//write level
							getStyleResolver().setInternalAttribute(lastNewEntry, "indexlevel", Integer.toString(newLevel));

							oldLevel = newLevel;
						}

						//handle entry content
						if (rtfCharformat != null)
						{
							for(Object key : rtfCharformat.getCharacterProps().keySet())
							{
								temp.getCharacterProps().put(key, rtfCharformat.getCharacterProps().get(key));
							}

							if (temp.getCharacterProps().size() > 0)
							{
								//append as span element
								Element resultSpan = this.getStyleResolver().createInternalElement("inline");

								getStyleResolver().getUserInfo(resultSpan).setCharacterStyle(temp);
								// the inline's own character differences, which IntDtdPreparer turns into markup
								getStyleResolver().getUserInfo(resultSpan).setParagraphStyle(temp);

								try {
									XMLTools.moveChildren(in, resultSpan);
									// removeChild succeeds only for a direct child of the floater.
									// For a deeper paragraph the exception is logged and the
									// emptied paragraph stays in place until the floater is
									// cleared below.
									element.removeChild(in);
								} catch (Exception e) {
									getLogger().detail("exception at #1 in IndexTargetTreeprocessor: " + e.getMessage());
								}
								lastNewEntry.appendChild(resultSpan);
							}
							else
							{
								try
								{
									XMLTools.moveChildren(in, lastNewEntry);
									element.removeChild(in);
								} catch (Exception e) {
									getLogger().detail("exception at #2 in IndexTargetTreeprocessor: " + e.getMessage());
								}
							}
						}
						else
						{
							//append as is
							try
							{
								XMLTools.moveChildren(in, lastNewEntry);
								element.removeChild(in);
							} catch (Exception e) {
								getLogger().detail("exception at #3 in IndexTargetTreeprocessor: " + e.getMessage());
							}
						}
					}

					// floaters with subdoctype=18 that were not moved with a paragraph are kept behind the new entries
					for (Object floater : XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(), element,
						"descendant::" + upcastNamespace + "floater[@" + upcastNamespace + "subdoctype='" + 18 + "']" +
						"[not(ancestor::" + upcastNamespace + "floater[@" + upcastNamespace + "subdoctype='" + 18 + "'])]"))
					{
						// Appending moves each floater from its current place to the fragment,
						// behind the entries.
						df.appendChild((Node) floater);
					}

					// visit children for subdoc and span elements
					for(int i = 0; i < df.getChildNodes().getLength(); i++)
					{
						// Recursion sends the moved floaters and the new entries through the
						// element branches above.
						processNode(df.getChildNodes().item(i));
					}

					// remove all children
					try
					{
						// Removes whatever is left in the floater, such as emptied paragraphs, so
						// only the fragment's content remains after the append. Failures here are
						// ignored.
						XMLTools.removeChildren(element);
					} catch (Exception e)
					{

					}

					//add new df
					element.appendChild(df);
				}
				else
					processChildren(node);
				break;
			default:
				processChildren(node);
		}

		return;
	}

	/**
	 * Removes the named property from the node's paragraph style and character style, then repeats
	 * for every child, text nodes included. Styles that are null are skipped.
	 */
	public void setStyleRecursively(Node node, String psFieldName) throws UpcastException
	{
		Element ele = null;


		RtfStyle rtfmodified;

		RtfStyle rtfdynamic = getStyleResolver().getUserInfo(node).getParagraphStyle();

		if(rtfdynamic != null)
		{
			rtfdynamic.removeKey(rtfdynamic.getParagraphProps(), psFieldName);
		}

		rtfmodified = getStyleResolver().getUserInfo(node).getCharacterStyle();

		if(rtfmodified != null)
		{
			rtfmodified.removeKey(rtfmodified.getCharacterProps(), psFieldName);
		}

		NodeList nl = node.getChildNodes();


		for(int i = 0; i < nl.getLength(); i++)
		{
			setStyleRecursively(nl.item(i), psFieldName);
		}
	}


}
