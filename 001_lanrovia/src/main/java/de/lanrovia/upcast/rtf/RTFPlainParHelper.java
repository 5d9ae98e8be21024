/*
 * Builds paragraph and inline elements in the internal markup namespace as RTF text arrives, and
 * attaches to each element, through its XNode, a base style from the style table and a diff style
 * holding only the differing properties. dispatch is the entry point: it may hand control to a
 * table, list or parent helper. Otherwise it opens or reuses a paragraph, syncs styles through
 * syncStyleNewPar or syncStyleWithinPar, flushes pending bookmarks and index targets, and ends by
 * appending an empty text node that becomes the tree builder's current text node. finish writes
 * the pending text and then runs ParagraphOptimizer on the enclosing paragraph.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.treeprocess.ParagraphOptimizer;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.style.CSSPropertyFilter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RTFPlainParHelper extends RTFBuilderHelper {
	public RTFPlainParHelper(RTFBuilderHelper parent, RTFTreeBuilder treeBuilder, Node insertionPoint){
			super(parent,treeBuilder,insertionPoint);
	}

	@Override
	public boolean dispatch() {
		String classname=null;
		int paste_depth=0;
		RTFBuilderHelper nextHelper=getParent();

		updateCurrentStateInformation();

		RTFStyle parBaseStyle = null;
		try{
			int style_id=getTreeBuilder().getCurrentStyle().getParagraphStyleId(true);
			parBaseStyle = getFilter().getStyleTableNative().getStyle(style_id,2);
		} catch (Exception e){}

		RTFStyle realstyle = getTreeBuilder().getCurrentStyle();

		if (parBaseStyle == null){
			parBaseStyle=realstyle;
		}

		int heading = realstyle.isHeadingStyle();
		// Both branches below finish this helper first, so the parent or a new RTFTableHelper
		// continues with this paragraph closed; the check is skipped when the parent is an
		// RTFOriginalTextHelper.
		if (
			  (cur_tableNesting>orig_tableNestingLevel) 
		   && (!(nextHelper instanceof RTFOriginalTextHelper)) 
		  ){
			// we're inside a table, no paragraph found so far in the current cell

			if ( getContents().hasChildNodes() ){
				// current text contents of current node is not empty,
				//  so we got a nested table
				finish();
				return nextHelper.dispatch();
			} else {
				// current text is empty, so we're at the beginning of a table cell
				finish();
				RTFBuilderHelper helper = new RTFTableHelper(nextHelper,getTreeBuilder(),getInsertionNode());
				return helper.dispatch();
			}
		}

		if (cur_startListItem){
			if (heading==0){
				if (getContents().hasChildNodes()){
					// the current paragraph/section is not empty,
					//  handle the list item in its own new paragraph
					finish();

					// as we wont use this instance anymore; hand the current list item
					//  over to the next helper who will start a new paragraph
					//  for the list item child
					nextHelper.dispatch();

					return true;

				}

				// The paragraph is still empty, so this helper stays open and becomes the parent
				// of the list helper, which inserts at the current node.
				return new RTFListHelper(this,getTreeBuilder(),currentNode).dispatch();

			} else {
				// in this case, we got a headin style, which should not be 
				//  a list item; so ignore the li
				cur_startListItem=false;
				getTreeBuilder().getCurrentBuilderState().setMustStartListItem(false);
			}
		} else {
			// The flag is cleared on every path that reaches paragraph creation, so it does not
			// carry over into the next dispatch.
			getTreeBuilder().getCurrentBuilderState().setMustStartListItem(false);
		}		

		if (!isInParagraph(currentNode)){
			// Create a new paragraph if we're not within one, yet
			// heading levels are kept only without a parent helper or within a subdocument of type 0
			if ( getParent()!=null && ( !(getParent() instanceof RTFGenericSubdocHelper) || (((RTFGenericSubdocHelper)getParent()).getSubDocType()!=0)) ){
				heading=0;
			}

			// appendParagraph returns the new par element, or the unchanged insertion point if
			// creation failed, so currentNode may still be the old node.
			currentNode = appendParagraph(currentNode,getTreeBuilder().getCurrentStyle(),heading);

			// For a heading, a pending original-text fragment moves into the new paragraph and is
			// then cleared, so it is attached only once.
			if ( (heading>0) && (getTreeBuilder().getOriginalTextFragment()!=null)){
				currentNode.appendChild(getTreeBuilder().getOriginalTextFragment());
				getTreeBuilder().setOriginalTextFragment(null);
			}

			currentNode = syncStyleNewPar(currentNode, getTreeBuilder().getCurrentStyle());
		} else { 
			currentNode = syncStyleWithinPar(currentNode, getTreeBuilder().getCurrentStyle(),false);
		}

		if ( !isInOriginalTextHelper() ){
			// We don't want to place target markers in the 
			//  original text fragment of a field 
			getTreeBuilder().getCurrentBuilderState().flushBookmarksAndIndextargetsTo(currentNode);
		}
		// Done last, so subsequent text goes into an empty text node under whichever element the
		// style sync returned.
		currentNode = appendNewTextNode(currentNode);

		return true;
	}

	/**
	 * Forces an inline even when the current style adds nothing over the base, which gives the
	 * next run a fresh element.
	 */
	public void startNewStyleInline(){
		currentNode = syncStyleWithinPar(currentNode, getTreeBuilder().getCurrentStyle(),true);
	}

	/**
	 * If finalizing or creating the node throws, the error is logged with the position and the
	 * existing current text node is appended again instead of a new one.
	 */
	private Node appendNewTextNode(Node insertionPoint){
		try{
			getTreeBuilder().finalizeString();
			getTreeBuilder().setCurrentTextNode( getDoc().createTextNode("") );
		} catch (Exception e){
			getLogger().message(-68,new Object[] {getFilter().makePositionString(),e.getMessage()}); 
		}

		insertionPoint.appendChild(getTreeBuilder().getCurrentTextNode());
		return getTreeBuilder().getCurrentTextNode();
	}


	/**
	 * The diff is the inherited style's absolute form minus the absolute paragraph style (type 2)
	 * from the table. If the table has no entry, a plain paragraph-default style serves as the
	 * base and its own style id replaces the one requested.
	 */
	public Node appendParagraph(Node insertionPoint, RTFStyle inheritStyle, int headingNumber){
		try{
			Element tmpElement = getDoc().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "par"); 
			XNode tmpX = getFilter().getXNode(tmpElement);

			int style_id=inheritStyle.getParagraphStyleId(true);

			RTFStyle parStyle=null;
			try{
				parStyle = getFilter().getStyleTableNative().getStyle(style_id,2);
			} catch (Exception e){
				getLogger().message(-129,new Object[] {new Integer(style_id)});
			}

			RTFStyle tmpDiffStyle=inheritStyle.calcAbsoluteStyle();

			tmpX.setHeadingLevel(headingNumber);

			if (parStyle==null){
				// no closest style found, so use some minimal default style!
				parStyle=new RTFStyle(getFilter());
				parStyle.setParagraphDefaults();
				parStyle.makePlain();
				style_id = parStyle.getParagraphStyleId(true);
			} 
			tmpX.setBaseStyle( parStyle.calcAbsoluteStyle() );


			tmpX.setDiffStyle( tmpDiffStyle.diffStylePar( parStyle.calcAbsoluteStyle() ));

			// An empty difference still gets a diff style object, so the style id set next always
			// has a target.
			if (tmpX.getDiffStyle() == null){
				tmpX.setDiffStyle(new RTFStyle(getFilter()));
			}

			tmpX.getDiffStyle().setParagraphStyleId(style_id);
			// insertionPoint becomes the new element only on success; an UpcastException leaves it
			// as it was passed in.
			insertionPoint=insertionPoint.appendChild(tmpElement);

		} catch (UpcastException e) {
		}

		return insertionPoint;
	}

	/**
	 * Stores the absolute form of baseStyle and a copy of diffStyle on a new inline element and
	 * returns that element, or returns the insertion point unchanged on UpcastException.
	 */
	public Node appendInline(Node insertionPoint, RTFStyle baseStyle, RTFStyle diffStyle){
		try{
			Element tmpElement = getDoc().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "inline"); 
			XNode tmpX = getFilter().getXNode(tmpElement);

			tmpX.setBaseStyle(baseStyle.calcAbsoluteStyle());
			tmpX.setDiffStyle(diffStyle.makeCopy());

			insertionPoint=insertionPoint.appendChild(tmpElement);

		} catch (UpcastException e) {
		}

		return insertionPoint;		
	}

	/**
	 * Marks the enclosing paragraph with an indexlevel attribute when the index entry level is
	 * above 0, then syncs styles as within a paragraph.
	 */
	private Node syncStyleNewPar(Node insertionPoint,RTFStyle realStyle){
		if (getTreeBuilder().getCurrentBuilderState().getIndexEntryLevel()>0){
			Element tmpElement = getEnclosingParagraph(insertionPoint);

			getFilter().getDoc().setUpcastAttribute( 
					tmpElement,
					"indexlevel", 
					Integer.toString(getTreeBuilder().getCurrentBuilderState().getIndexEntryLevel())
			); 
		}

		return syncStyleWithinPar(insertionPoint,realStyle,false);
	}

	/**
	 * Recomputes a paragraph's base and diff styles from the current style. Character properties
	 * are cleared from the diff, so the paragraph element carries only paragraph-level
	 * differences.
	 */
	public void updateParStyle(Element parNode, RTFStyle realStyle){
		RTFStyle newBaseStyle = null;
		RTFStyle newDiffStyle = null;


		try{
			newBaseStyle=getFilter().getStyleTableNative().getStyle(realStyle.getParagraphStyleId(true),2);
			// The copy means the setParagraphStyleId call below changes this copy, not the object
			// returned by the style table.
			newBaseStyle=newBaseStyle.makeCopy();
		} catch (Exception e){
			newBaseStyle=null;
		}
		if (newBaseStyle==null){
			// no closest style found, so use some minimal default style!
			newBaseStyle=new RTFStyle(getFilter());
			newBaseStyle.setParagraphDefaults();
			newBaseStyle.makePlain();
		}


		newDiffStyle=realStyle.calcAbsoluteStyle().diffStylePar(newBaseStyle);
		if (newDiffStyle==null){
			newDiffStyle=new RTFStyle(getFilter());
		}
		newDiffStyle.getCharacterProperties().clear();

		XNode tmpXnode = null;
		try {
			tmpXnode = getFilter().getXNode(parNode);
		} catch (UpcastException e1) {
		}

		newBaseStyle.setParagraphStyleId(realStyle.getParagraphStyleId(true));	
		newDiffStyle.setParagraphStyleId(realStyle.getParagraphStyleId(true));	
		// Without an XNode, the computed styles are simply discarded.
		if (tmpXnode!=null){
			tmpXnode.setBaseStyle(newBaseStyle);
			tmpXnode.setDiffStyle(newDiffStyle);
		}
	}

	/**
	 * Chooses the base style from the paragraph (type 2) and character (type 1) style entries. If
	 * both are found, the character properties are merged into the paragraph style. If only the
	 * character style is found, it is merged into a plain default. If neither is found, the plain
	 * default is used alone. If only the paragraph style is found, it is used as is.
	 */
	private Node syncStyleWithinPar(Node insertionPoint,RTFStyle realStyle, boolean forceAppendNewInline){
		RTFStyle parBaseStyle = null;
		RTFStyle charBaseStyle= null;
		RTFStyle newBaseStyle = null;
		RTFStyle newDiffStyle = null;

		Element par = getEnclosingParagraph(insertionPoint);

		try{
			parBaseStyle = getFilter().getStyleTableNative().getStyle(realStyle.getParagraphStyleId(true),2);
		} catch (Exception e){ parBaseStyle=null; }

		try{
			charBaseStyle = getFilter().getStyleTableNative().getStyle(realStyle.getCharacterStyleId(true),1);
		} catch (Exception e){ charBaseStyle=null;} 

		if ((parBaseStyle!=null) && (charBaseStyle!=null)){
			newBaseStyle = RTFStyle.mergeStylesCharacterProps(parBaseStyle,charBaseStyle);
		} else if ((parBaseStyle==null) && (charBaseStyle!=null)){
			newBaseStyle = new RTFStyle(getFilter()); 
			newBaseStyle.setParagraphDefaults();
			newBaseStyle.makePlain();
			newBaseStyle = RTFStyle.mergeStylesCharacterProps(newBaseStyle,charBaseStyle);
		} else if ((parBaseStyle==null) && (charBaseStyle==null)){
			// no closest style found, so use some minimal default style!
			newBaseStyle = new RTFStyle(getFilter());
			newBaseStyle.setParagraphDefaults();
			newBaseStyle.makePlain();
		} else {
			newBaseStyle=parBaseStyle;
		}

		newDiffStyle = realStyle.calcAbsoluteStyle().diffStyleInline(newBaseStyle, new CSSPropertyFilter(1, new String[]{"_sid"}), true);

		if (getLogger().isDebugEnabled()){
			getLogger().detail("style "+realStyle.calcAbsoluteStyle()+" - base "+newBaseStyle+" = "+newDiffStyle);
		}

		if ((newDiffStyle!=null) && (charBaseStyle!=null)){
			if (getLogger().isDebugEnabled()){
				getLogger().detail(" **filtering charstyle inlines**");
			}
			// Diffs again against the character style alone, so the result is also relative to
			// that style, not only to the merged base.
			newDiffStyle=newDiffStyle.diffStyleInline(charBaseStyle, new CSSPropertyFilter(1, new String[]{"_sid"}), false);
		}

		if (getLogger().isDebugEnabled()){
			getLogger().detail("  finalinlinedeltastyle "+newDiffStyle);
		}

		if (par!=null){
			updateParStyle(par,realStyle);
		}

		// A new inline is attached directly to the paragraph, not to insertionPoint. With no
		// difference and no forcing, text continues at the nearest existing position in the
		// paragraph.
		if ((newDiffStyle != null) || forceAppendNewInline){

			// create inline with determined style
			return appendInline(par,realStyle, (newDiffStyle!=null) ? newDiffStyle : new RTFStyle(getFilter()) );

		} else {
			return getNearestInsertionPositionWithinPar(insertionPoint);
		}
	}


	@Override
	public void finish() {
		// The current node is captured and pending text finalized before super.finish runs. The
		// paragraph around that node is then optimized, and any UpcastException from the optimizer
		// is ignored.
		Node par = getInternalCurrentNode();
		getTreeBuilder().finalizeString();

		super.finish();
		
		try {
			optimizeParagraph(getEnclosingParagraph(par));
		} catch (UpcastException e) {}
	}
	
	private void optimizeParagraph(Element par) throws UpcastException{
		if (par == null){ return; }
		
		ParagraphOptimizer optimizer = new ParagraphOptimizer(getConverterParent(),getFilter(),getDoc());
		optimizer.optimizeParagraph(par);
	}
	
	@Override
	public void tell(int command, Object param1, Object param2) {
		switch (command){
			case 3:
				if (this.getParent() instanceof RTFListHelperItem){
					getParent().finish();
				} else {
					finish();
				}
			break;

			case 18:
			case 35:
				super.tell(command,param1,param2);
			break;
			
			default :
			break;
		}
    }
	
	/**
	 * Walks from this helper up the parent chain, so an original-text helper at any ancestor level
	 * counts.
	 */
	private boolean isInOriginalTextHelper(){
		RTFBuilderHelper helper = this;
		while (helper != null){
			if (helper instanceof RTFOriginalTextHelper){
				return true;
			}
			helper = helper.getParent();
		}
		return false;
	}

}
