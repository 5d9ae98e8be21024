/*
 * Reads a bookmark-start destination in the same way as the end destination, collecting characters
 * into an id. When RTFBodyDest reports the destination finished, it passes a target element with
 * that id to the tree builder via notification 33. Ids with certain "ilgw_" prefixes are status
 * markers instead: they are logged, may add a comment to the filter, and emit no target. Unlike
 * the end destination, an "ilgw_" id with any other prefix still produces a target.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.Element;

public class RTFBkmkstartDest extends RTFBodyDest
{
    
    /**
     * Holds the bookmark id built from tokens 3 and 6; it is read once token 5 closes the
     * destination.
     */
    protected StringBuffer destBuffer = new StringBuffer();
    
    /**
     * RTFBkmkstartDest constructor.
     *
     * @param importer 
     */
    protected RTFBkmkstartDest(RtfImporter importer) {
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
            // Adds the "ucannot__" prefix to the id and then shares the setup of control word 340.
            case 1076 : {
                destBuffer.append("ucannot__");
                // note: instruction falls through to the next case !!
            }
            case 340 : {
                // Nesting restarts at 0 and RTFBodyDest is given a synthetic token 4 with value 1.
                // The top style it leaves then has its "_CHRcpg" character property set to the
                // filter's default encoding.
                curNestingLevel=0;
                super.handleRTFToken(new RtfToken(4, 1)); 
                
                RTFStyle plainStyle = peekStyle();
                plainStyle.setPropertyInt(plainStyle.getCharacterProperties(), "_CHRcpg", getFilter().getDefaultEncoding());

                break;
            }
            case 5 : {
                // end destination, emit target
                if (!super.handleRTFToken(token)) {
                    // Emission waits until super returns false, so the whole id has been
                    // collected; after that, false is returned whether or not a target was
                    // emitted, ending this destination.
                    if (!handleSpecialTargets(destBuffer.toString())) {
                        Element target = getDoc().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "target");
                        getDoc().setUpcastAttribute(target, "id", destBuffer.toString());
                        //
                        // bookmark start
                        //
                        getTreeBuilder().tell(33, target);
                        //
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

    /**
     * Returns true when the id is one of the handled status markers, which tells the caller not to
     * emit a target. For each marker family, the suffix after the prefix selects the action.
     * "start" logs verbosely, "ok" logs info and adds a success comment, "error" logs a numbered
     * message and adds an #ERROR comment, and any other suffix is consumed silently. Example:
     * "ilgw_doc2rtfLines_error" logs message -45 and adds the linebreak error comment.
     */
    private boolean handleSpecialTargets(String target) {
        boolean rc = false;
        if (target.startsWith("ilgw_usedWordBuild_")) {
            // The build text is everything after the prefix with surrounding spaces trimmed, so
            // "ilgw_usedWordBuild_ 1234 " logs 1234.
            String version = target.substring("ilgw_usedWordBuild_".length()).trim();
            getLogger().verbose("WordLink: document was preprocessed using MS Word Build "+version);
            rc = true;
        } else 
            if (target.startsWith("ilgw_doc2rtfPremacro_")) {
                String state = target.substring("ilgw_doc2rtfPremacro_".length());
                if (state.equals("start")) {
                    getLogger().verbose("WordLink: custom preprocessing macro execution was started");
                } else
                    if (state.equals("ok")) {
                        getLogger().info("WordLink: custom preprocessing macro 'il_premacro' execution was completed successfully");
                        getFilter().addComment("WordLink: custom preprocessing macro 'il_premacro' execution was performed successfully on original source");
                    } else
                        if (state.equals("error")) {
                            getLogger().message(-43, (Object[]) null);
                            getFilter().addComment("#ERROR WordLink: error during execution of custom preprocessing macro 'il_premacro'");
                        }
                rc = true;
            } else if (target.startsWith("ilgw_doc2rtfPages_")) {
                String pagemark = target.substring("ilgw_doc2rtfPages_".length());
                if (pagemark.equals("start")) {
                    getLogger().verbose("WordLink: inserting layout flow pagebreak markers started");
                } else
                    if (pagemark.equals("ok")) {
                        getLogger().info("WordLink: inserted layout flow pagebreak markers successfully");
                        getFilter().addComment("WordLink: inserted layout flow pagebreak markers successfully");
                    } else
                        if (pagemark.equals("error")) {
                            getLogger().message(-44, (Object[]) null);
                            getFilter().addComment("#ERROR WordLink: error during inserting of layout flow pagebreak markers");
                        }
                rc = true;
            } else if (target.startsWith("ilgw_doc2rtfLines_")) {
                String pagemark = target.substring("ilgw_doc2rtfLines_".length());
                if (pagemark.equals("start")) {
                    getLogger().verbose("WordLink: inserting layout flow linebreak markers started");
                } else
                    if (pagemark.equals("ok")) {
                        getLogger().info("WordLink: inserted layout flow linebreak markers successfully");
                        getFilter().addComment("WordLink: inserted layout flow linebreak markers successfully");
                    } else
                        if (pagemark.equals("error")) {
                            getLogger().message(-45, (Object[]) null);
                            getFilter().addComment("#ERROR WordLink: error during inserting of layout flow linebreak markers");
                        }
                rc = true;
            } else if (target.startsWith("ilgw_doc2rtfUpdate_")) {
                String pagemark = target.substring("ilgw_doc2rtfUpdate_".length());
                if (pagemark.equals("start")) {
                    getLogger().verbose("WordLink: updating fields started");
                } else
                    if (pagemark.equals("ok")) {
                        getLogger().info("WordLink: fields updated successfully");
                        getFilter().addComment("WordLink: fields have been updated successfully");
                    } else
                        if (pagemark.equals("error")) {
                            getLogger().message(-46, (Object[]) null);
                            getFilter().addComment("#ERROR WordLink: error during updating fields");
                        }
                rc = true;
            }
        return rc;
    }
}
