package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.util.namespace.NamespaceManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/** Tokenised text range with matches being marked with regular expression. */
public class RegexRange extends RangeActionProcessor
{
     
    /**
     * Second expression, matched against the context text. Each of its capture groups, plus group
     * 0 for the whole match, takes one entry of actions.
     */
    private String              pattern2;
    private ArrayList<Object>   actions;
    public RegexRange(Context ctx, NamespaceManager nsm, Prg prg, String pattern, String pattern2, ArrayList<Object> actions)
            throws UPLException
    {
        super(ctx, nsm, prg, pattern);
        this.getMatchedNodes().add(this.getNode());
        this.pattern2 = pattern2;
        this.actions = actions;
    }

    /**
     * Returns one item per matched, non-ignored group of every match, in match order and then
     * group order.
     */
    public ArrayList<RangeItem> collectRanges() throws UPLException
    {
        // compile the regular expression
        Pattern pbase;
        Matcher mbase;
        try
        {
            pbase = Pattern.compile(this.pattern2);
        }
        catch (PatternSyntaxException ex)
        {
            throw new UPLEvalException(this.getPattern() + ": error in regular expression '" + this.pattern2 + "': " + ex.getDescription());
        }
        mbase = pbase.matcher(this.context.getTextNodesContent());
        // Actions are indexed by group number with group 0 first, so there must be exactly
        // groupCount()+1 of them; e.g. "(a)(b)" needs three actions.
        if (mbase.groupCount() + 1 != this.actions.size())
            throw new UPLEvalException(this.getPattern() + ": Number of groups (=" + (mbase.groupCount() + 1)
                    + ") in regex '" + this.pattern2+ "' does not match number of actions (=" + this.actions.size() + ").", UPLEvalException.kEXCEPTION_EVAL);


        
        // iterate over matches
        Matcher m = mbase;
        ArrayList<RangeItem> nodes = new ArrayList<RangeItem>();
        int index = 0;
        // Each match runs two passes: the first splits text nodes at every group boundary, the
        // second takes the nodes for the items. Splitting all boundaries first keeps a later
        // group's split from cutting a node an earlier group already holds.
        while (m.find())
        {
            for (int g = 0; g <= m.groupCount(); g++)
            {
                int mstart = m.start(g);
                int mend   = m.end(g);
                if (g == 0 && (mend - mstart==0) && m.hitEnd()) break; // the root group is automatic, dont evaluate it if it has zero length and has hit the end
                // Groups that took no part in the match report -1 and get neither a split nor an
                // item.
                if (mstart == -1 || mend == -1) continue;
                String tmp2 = this.actions.get(g).toString();
               ActionSpec spec = new ActionSpec(this.getNamespaceManager(),tmp2);
               if (spec.getCategory()==ActionSpec.ActionCategory.Ignore)
                   continue; // groups with ignore-action need no split
               if (mend - mstart <= 0) 
               {
                   // pre-split only if at least one group contains a non-null-string 
                   // so that we get at least one node which should be markup without
                   // child content, spliting nested null+null isnt sufficient to get one
                   splitTextStart(this.context.getContextNode(), mstart+1);
               }
               else
               {
                   // Split positions are one-based: mstart+1 is the first character and mend the
                   // last. A group covering "bc" in "abcd" (start 1, end 3) splits at 2 and 3.
                   splitTextStart(this.context.getContextNode(), mstart+1);
                   splitTextEnd(this.context.getContextNode(), mend+1-1);
               }
            }
            for (int g = 0; g <= m.groupCount(); g++)
            {
                int mstart = m.start(g);
                int mend   = m.end(g);
                ActionSpec spec=new ActionSpec(this.getNamespaceManager(),"ignore()");
                Text textbefore=null;
                Text textafter=null;
                if (g == 0 && (mend - mstart==0) && m.hitEnd()) break; // the root group is automatic, dont evaluate it if it has zero length and has hit the end
                if (mstart == -1 || mend == -1) continue;
                String tmp2 = this.actions.get(g).toString();
                // The index is the match number and g the group, so all items of one match share
                // an index.
                RangeItem item = new RangeItem(null, null, this.getNamespaceManager(),tmp2, index, g, m.group(g));
                if (item.getCategory()==ActionSpec.ActionCategory.Ignore)
                {
                    this.getLogSource().verbose("match-regex(): mark-up '" + m.group(g) + "' [" + (mstart+1) + "," + mend
                            + "] with '" + tmp2 + "' -> discarding as it's a no-op");
                    continue;
                }
                if (mend - mstart <= 0) 
                {
                    // pre-split only if at least one group contains a non-null-string 
                    // so that we get at least one node which should be markup without
                    // child content, spliting nested null+null isnt sufficient to get one
                    textbefore=splitTextStart(this.context.getContextNode(), mstart+1);
                    textafter=splitTextEnd(this.context.getContextNode(), mend+1-1);
                    // An empty group is anchored to one side only. It gets the text node starting
                    // at its position when no real node ends there; otherwise the start stays null
                    // and the end is the node ending just before the position.
                    if ((textbefore!=RangeActionProcessor.emptyTextBefore)&&(textbefore!=null)
                            &&((textafter==RangeActionProcessor.emptyTextAfter)||(textafter==null)))
                    {
                        item.setStartNode(textbefore);
                        item.setEndNode(null);
                    }
                    else
                    {
                        item.setStartNode((Node)null);
                        item.setEndNode(splitTextEnd(this.context.getContextNode(), mstart+1-1));
                    }
                }
                else
                {
                    item.setStartNode(splitTextStart(this.context.getContextNode(), mstart+1));
                    item.setEndNode(splitTextEnd(this.context.getContextNode(), mend+1-1));
                }
                
                this.getLogSource().verbose("match-regex(): mark-up '" + m.group(g) + "' ["
                        + mstart+"->"+(mstart+1) + "=\"" + (item.getStartNode() != null ? item.getStartNode().getTextContent() : "#null") + "\","
                        + mend+"->"+(mend) + "=\"" + (item.getEndNode() != null ? item.getEndNode().getTextContent() : "#null") + "\""
                        + "] with '" + tmp2 + "'");
               
                nodes.add(item);
            }
            // index: number of the current match
            index++;
        }

        return nodes;
    }
}
