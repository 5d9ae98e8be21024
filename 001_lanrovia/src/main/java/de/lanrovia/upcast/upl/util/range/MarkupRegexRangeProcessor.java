package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.util.namespace.NamespaceManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Text;

/**
 * The MarkupRegexRangeProcessor class implements the <code>calculateRangeActions()</code> method suitable for UPL's
 * <code>match-regex()</code> command.
 * <br><br>
 *
 */
public class MarkupRegexRangeProcessor extends RangeProcessor {

	private String			regEx		= "";
	private ArrayList<Object>	actions		= null;

	/**
	 * Construct a <code>MarkupRegexRangeProcessor</code> object
	 *
	 * @param context The enclosing <code>Context</code>. Node offsets within this range will be calculated relative
	 *                to the markup root and the context node, which are both derived from the enclosing context
	 * @param nsMgr The namespace manager in scope
	 * @param booleanExpr The <code>Prg</code> program passed on to the <code>RangeProcessor</code>
	 * @param actionPrefix The action prefix passed on to the <code>RangeProcessor</code>
	 * @param regEx The regular expression to match against the combined text
	 * @param l The action specifications, one per regex group (including group 0)
	 * @throws UPLEvalException If an error occurs while processing/evaluating the passed parameters
	 */
	public MarkupRegexRangeProcessor(final Context context,
	                                 final NamespaceManager nsMgr,
	                                 final Prg booleanExpr,
	                                 final String actionPrefix,
	                                 final String regEx,
	                                 final ArrayList<Object> l) throws UPLEvalException {
		super(context, nsMgr,booleanExpr,actionPrefix);
		getRangeActionRoots().add(getContextNode());
		this.regEx = regEx;
		actions = l;
	}

	/**
	 * This method matches the regular expression against the combined text of the context and creates
	 * a <code>RangeAction</code> for each matched group whose action is not a no-op.
	 *
	 * @return ArrayList
	 */
	@Override
	public ArrayList<RangeAction> calculateRangeActions() throws UPLEvalException {
		ArrayList<RangeAction> rv = null;
		Pattern p = null;
		try {
			p = Pattern.compile(regEx);
		} catch (PatternSyntaxException pse) {
			throw new UPLEvalException(getHumanReadableLoggingContext()
			                           + ": error in regular expression '"
			                           + regEx + "': " + pse.getDescription());
		}

		Matcher m = p.matcher(context.getTextNodesContent());

		// groupCount excludes group 0, so "(a)(b)" needs three actions, the first for the whole
		// match. The check runs before any find, so a mismatch fails even if the text never
		// matches.
		if (m.groupCount() + 1 != actions.size())
			throw new UPLEvalException(getHumanReadableLoggingContext()
			                           + ": Number of groups (="
			                           + (m.groupCount() + 1)
			                           + ") in regex '"
			                           + regEx
			                           + "' does not match number of actions (="
			                           + actions.size() + ").",
			                           UPLEvalException.kEXCEPTION_EVAL);

		rv = new ArrayList<RangeAction>();

		int mc = 0;

		// All boundary lookups of this match run in the first pass before the second pass records
		// any node, so each recorded node comes from lookups made after every group boundary of
		// the match was visited.
		while (m.find()) {
			for (int i=0;i <= m.groupCount();i++) {
				// Regex offsets are zero-based with an exclusive end, while the lookups take
				// one-based positions: "bc" in "abcd" gives start 1 and end 3, looked up as
				// positions 2 and 3.
				int istart = m.start(i);
				int iend = m.end(i);
				/*
				 * This special case handles the problem that a regex like "(.*)" always results in a pair [n;n[ of indices.
				 */
				if ((i == 0) && (iend-istart == 0) && m.hitEnd())
					break;

				// A group that took no part in this match reports -1 and gets no action.
				if (istart != -1 && iend != -1) {
					String action = actions.get(i).toString();
					if (new ActionSpec(getNamespaceManager(), action).getCategory() != ActionSpec.ActionCategory.Ignore) {
						if (iend-istart <= 0) {
							findTextNodeStartingWithOffsetCreate(context.getContextNode(), istart+1);
						} else {
							findTextNodeStartingWithOffsetCreate(context.getContextNode(),
							                                     istart+1);
							findTextNodeEndingWithOffsetCreate(context.getContextNode(),
							                                   iend+1-1);
						}
					}
				}
			}

			for (int i=0;i <= m.groupCount();i++) {
				int istart = m.start(i);
				int iend = m.end(i);
				ActionSpec noop = new ActionSpec(getNamespaceManager(), "ignore()");
				/*
				 * This special code handles the problem that a regex like "(.*)" always results in a pair [n;n[ of indices.
				 */

				if ((i == 0) && (iend-istart == 0) && m.hitEnd())
					break;

				if (istart != -1 && iend != -1) {
					String action = actions.get(i).toString();
					RangeAction ra = new RangeAction(null,null,getNamespaceManager(),action,mc,i,m.group(i));

					if (ra.getActionType() != ActionSpec.ActionCategory.Ignore) {
						Text startnode = null;
						Text endnode = null;

						// An empty group marks a position between characters: with no text after
						// it, the action only ends, at the text ending just before it; otherwise
						// the action only starts there.
						if (iend-istart <= 0) {
							startnode = findTextNodeStartingWithOffsetCreate(context.getContextNode(), istart+1);
							endnode = findTextNodeEndingWithOffsetCreate(context.getContextNode(), iend+1-1);
							if (startnode == AFTER_TEXT_MARKER || startnode == null) {
								ra.setStartNode(null);
								ra.setEndNode (findTextNodeEndingWithOffsetCreate(context.getContextNode(),
								                                                          istart+1-1));
							} else {
								ra.setStartNode(startnode);
								ra.setEndNode(null);
							}
						} else {
							ra.setStartNode(findTextNodeStartingWithOffsetCreate(context.getContextNode(), istart+1));
							ra.setEndNode(findTextNodeEndingWithOffsetCreate(context.getContextNode(), iend+1-1));
						}
						getLogger().verbose("match-regex(): mark-up '" + m.group(i) + "' ["
						+ istart + "->" + (istart + 1) + "=\"" + ((ra.getStartNode() != null) ? ra.getStartNode().getTextContent() : "#null") + "\"" +
						"," + iend + "->" + iend + "=\"" + ((ra.getEndNode() != null) ? ra.getEndNode().getTextContent() : "#null") + "\"] with '" + action+"'");

						rv.add(ra);
					} else {
						getLogger().verbose("match-regex(): mark-up '"+m.group(i)+"' ["+(istart+1)+","+iend+"] with '"+action+"' -> discarding as it's a no-op");
					}
				}
			}
			// Counts every find, so matchIndex values in the result skip matches whose groups were
			// all ignored.
			mc++;
		}

		return rv;
	}
}
