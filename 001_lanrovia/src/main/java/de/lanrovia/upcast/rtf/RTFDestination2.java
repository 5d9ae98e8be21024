/*
 * Base behaviour for RTF importer destinations. It tracks group nesting depth and passes tokens
 * along a chain of destinations. processTokens reads tokens and folds a pending group start into a
 * following group-opening token before calling dispatchToken. dispatchToken forwards to the
 * destination linked by getParent until that one reports its group closed, and then uses
 * handleToken. The getParent links run from the root destination towards this one, and the
 * ancestor lookups walk them.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XNode;

import org.w3c.dom.Node;

public class RTFDestination2 {

	protected final int baseDepth = 0;

	private RtfImporter importer = null;
	private RTFDestination2 parent = null;

	protected int depth = 0;

	/**
	 * Converts a DOM node into an XNode using the importer's pipeline.
	 */
	public XNode convert(Node textNode) throws UpcastException {
		return getImporter().getPipeline().getNodeConverter().toXNode(textNode);
	}

	/** Creates a new destination connected to the given importer */
	public RTFDestination2(RtfImporter importer) {
		this.importer = importer;
	}

	protected LogSource getLog() {
		if(importer!=null) return importer.getLogger();
		else throw new IllegalStateException("unconnected logger!!!");
	}

	/**
	 * Handles a token
	 * @param t token
	 * @return false once the group of this destination has been closed, true otherwise
	 */
	public boolean handleToken(RtfToken t) throws UpcastException {

		// Starting from depth 0, the destination's own group start raises depth to 1, and the
		// matching end returns false. A token flagged as opening a group counts as a group start.
		switch(t.getType()){
			case 4 : // group start
				depth++;
			break;
			case 5 : // group end
				depth--;
				if (depth<=baseDepth) return false;
			break;
			default:
				if (t.opensGroup())
					depth++;
			break;
		}

		return true;
	}

	protected RTFRTFDest getRoot(){
		return getImporter().getRootDestination();
	}

	protected RtfImporter getImporter() {
		return importer;
	}

	protected UpcastDocument getDocument(){
		return getImporter().getDoc();
	}

	protected RTFTreeBuilder getTreeBuilder2(){
		return getImporter().getTreeBuilder();
	}

	protected RTFDestination2 getParent() {
		return parent;
	}

	protected void setParent(RTFDestination2 parent) {
		this.parent = parent;
	}

	/**
	 * Dispatches the token to the parent destination if one is set,
	 * otherwise handles it here.
	 */
	public boolean dispatchToken(RtfToken t) throws UpcastException  {
		if (this.getParent()!=null) {
			final boolean b = this.getParent().dispatchToken(t);
			// Once the linked destination reports its group closed, the link is dropped so later
			// tokens are handled here. The closing token still counts as handled.
			if (!b)
				this.setParent(null);
			return true;
		}else
			return this.handleToken(t);
	}

	/**
	 * Dispatches the given token, then reads and dispatches tokens from the
	 * importer until one of them is not handled.
	 */
	public boolean processTokens(RtfToken t) throws UpcastException{
		// a group start has been read but not dispatched yet
		boolean l=false;
		if (t!=null) {
			boolean b = dispatchToken(t);
			if (!b) return false;
		}
		RtfToken nt;
		while((nt = getImporter().getNextTokenNormalized())!=null){
			// The flag survives only when a group start was pending just before. That group start
			// is absorbed instead of dispatched, so depth rises once, not twice.
			if (nt.opensGroup()) {
				if (nt.opensGroup() && !l) {
					nt.setOpensGroup(false);
				}
				l=false;
				dispatchToken(nt);
			}else{
				switch(nt.getType()){
					case 4 : // group start
						// With two group starts in a row, the earlier one is dispatched and the
						// newer one stays pending.
						if(l) dispatchToken(new RtfToken(4, 0));
						l=true;
					break;
					default:
						if(l){
							dispatchToken(new RtfToken(4, 0));
							l=false;
						}
						boolean b=dispatchToken(nt);
						if (!b) return false;
					break;
				}
			}
		}
		return false;
	}

	public boolean skipGroup(RtfToken t){
		// The count starts at 1 because the group start was already read. Raw tokens are consumed
		// up to the matching group end.
		int dp = 1;
		RtfToken gt;
		do{
			gt = getImporter().getNextTokenRaw();
			if (gt.getType()==4) dp++;
			else if (gt.getType()==5) dp--;
		}while(dp>0);
		return false;
	}

	public RTFDestination2 findAncestor(String typeName){
		RTFDestination2 lastVisited = null;
		RTFDestination2 lastMatching = null;
		// With a null typeName the method returns the destination just before this one. Otherwise
		// it returns the last one before this whose class name ends with typeName. If this one is
		// not reached, the last match on the whole chain is returned.
		for (RTFDestination2 prim = getRoot(); prim!=null; prim = prim.getParent()) {
			if (this==prim) {
				if (typeName==null) return lastVisited;
				else return lastMatching;
			}
			if (typeName!=null && prim.getClass().getName().endsWith(typeName)) {
				lastMatching = prim;
			}
			lastVisited = prim;
		}

		return lastMatching;
	}

	protected RTFDestination2 lookupAncestor(String typeName){
		RTFDestination2 lastVisited = null;
		RTFDestination2 lastMatching = null;
		for (RTFDestination2 prim = getRoot(); prim!=null; prim = prim.getParent()) {
			if (this==prim) {
				if (typeName==null) return lastVisited;
				else return lastMatching;
			}
			if (typeName!=null && prim.getClass().getName().endsWith(typeName)) {
				lastMatching = prim;
			}
			lastVisited = prim;
		}

		// Unlike findAncestor, this returns null when this one is not on the chain.
		return null;
	}

	protected RTFDestination2 getOuterDestination(){
		return lookupAncestor(null);
	}

	protected void pushStyle(RTFStyle s){
		getImporter().getStyleStack().push(s);
		// The first style pushed onto an empty stack gets level 1.
		getCurrentStyle().setStackLevel(getImporter().getStyleStack().size());
	}

	protected RTFStyle getCurrentStyle(){
		return (RTFStyle)getImporter().getStyleStack().peek();
	}

	protected RTFStyle popStyle(){
		// The bottom style is never popped.
		if (getImporter().getStyleStack().size()>1)
			return (RTFStyle)getImporter().getStyleStack().pop();
		else return (RTFStyle)getImporter().getStyleStack().peek();
	}

	public String getPathName(){
		RTFDestination2 de = this;
		String s = "";
		do{
			// Names are prepended while moving outward, giving e.g. Outer/Inner/.
			s = de.getClass().getName().substring(de.getClass().getName().lastIndexOf(".")+1)+"/"+s;
		}while((de=de.getOuterDestination())!=null);
		return s;
	}

	protected void logDetail(String msg){
		if (getLog().isDebugEnabled())
			getLog().detail("["+this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1)+"] "+msg+" :: "+this.getPathName());
	}

	public Pipeline getPipeline2(){
		return getImporter().getPipeline();
	}
}
