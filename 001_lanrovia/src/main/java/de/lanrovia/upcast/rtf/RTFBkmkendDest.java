/*
 * Reads a bookmark-end destination, collecting its characters into an id. When the destination
 * closes, it sends an endtarget element carrying that id to the tree builder via notification 33.
 * Ids beginning with "ilgw_" are consumed without emitting anything. Tokens it does not handle
 * itself go to RTFBodyDest, whose result decides when the destination is finished.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.Element;

public class RTFBkmkendDest extends RTFBodyDest
{

    /**
     * Accumulates the bookmark id from tokens 3 and 6; it is read only when token 5 ends the
     * destination.
     */
    protected StringBuffer destBuffer = new StringBuffer();
    
    /**
     * RTFBkmkendDest constructor.
     *
     * @param importer 
     */
    protected RTFBkmkendDest(RtfImporter importer) {
        super(importer);
    }

    public boolean handleRTFToken(RtfToken token) throws UpcastException
    {
        switch (token.getControlWord())
        {
            case 3 : {
                destBuffer.append((char) token.getControlWordValue());
                break;
            }
            case 6 : {
                int value = token.getControlWordValue();
                destBuffer.append((char) value);
                break;
            }
            // Puts "ucannot__" into the id and then runs the same setup as control word 341.
            case 1077 : {
                destBuffer.append("ucannot__");
                // note: instruction falls through to the next case !!
            }
            case 341 : {
                // Resets nesting and feeds RTFBodyDest a synthetic token 4 with value 1. It then
                // sets the "_CHRcpg" character property of the resulting top style to the filter's
                // default encoding.
                curNestingLevel=0;
                super.handleRTFToken(new RtfToken(4, 1)); 
                
                RTFStyle plainStyle = peekStyle();
                plainStyle.setPropertyInt(plainStyle.getCharacterProperties(), "_CHRcpg", getFilter().getDefaultEncoding());

                break;
            }
            case 5 : {
                // RTFBodyDest returning false marks the end of this destination. Only then is the
                // id complete and the target emitted, and false is passed on to the caller.
                if (!super.handleRTFToken(token)) {
                    if (!handleSpecialTargets(destBuffer.toString())) {
                        Element target = getDoc().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "endtarget");
                        getDoc().setUpcastAttribute(target, "id", destBuffer.toString());
                        
                        boolean hasStart = getTreeBuilder().getCurrentBuilderState().getNodeRenderDelayer().hasBookmarkStart(destBuffer.toString());

                        // some normalization takes place in case of an empty bookmark span:
                        if (hasStart) {
                            //
                            // bookmark end
                            //
                            getTreeBuilder().tell(33, target);
                            //
                        } else {
                            // no matching start: add the end target and, in a plain paragraph,
                            // a marker character after it
                            getTreeBuilder().tell(33, target);
                            if (getTreeBuilder().currentBuilder instanceof RTFPlainParHelper) {
                                getTreeBuilder().tell(11, new Character('\ue001'));
                            }
                        }

                    }
                    return false;
                }
                break;
            }
            default : {
                return super.handleRTFToken(token);
            }
        }
        return true;

    }

    private boolean handleSpecialTargets(String target) {
        boolean rc = false;
        if (target.startsWith("ilgw_")) {
            rc = true;
            // for now, just ignore the targets
        } 
        return rc;
    }
}
