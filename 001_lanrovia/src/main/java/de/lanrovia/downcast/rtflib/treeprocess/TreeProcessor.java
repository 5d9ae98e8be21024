package de.lanrovia.downcast.rtflib.treeprocess;

import de.lanrovia.downcast.rtflib.RTFOBase;
import de.lanrovia.downcast.rtflib.RTFODocument;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.context.RtfExporter;
import de.lanrovia.util.log.LogSource;

/**
 * Performs operations on an RTFOBase tree.<br>
 * A TreeProcessor may be used to remove/replace certain structures, e.g. to perform
 * a field flattening, or similar other things.<br>
 * It is expected to keep the tree structure intact, as otherwise iterators
 * might fail.<br>
 */
public abstract class TreeProcessor {

	protected RTFODocument mDoc = null;
	protected RtfExporter mModule = null;
	/**
	* Logger of the module.
	*/
	protected LogSource logger;
	
	/**
	 * module must be non-null; the logger is fetched once, here.
	 */
	public TreeProcessor(RtfExporter module, RTFODocument doc){
		this.mModule = module;
		this.mDoc = doc;
		this.logger = mModule.getLogger();
	}
	
	/**
	* Process the tree.
	* 
	* @return true upon success.
	*/
	public boolean run(){
		// Always reports success; process has no way to signal failure.
		process(mDoc);
		return true;
	}
	
	/**
	* Perform the processing.
	*/
	protected abstract void process(RTFOBase node);
	
	/**
	 * Process all child nodes of the specified item.<br>
	 * This operations makes sure the entire range of child elements gets
	 * iterated, but also respects any changes made to the structure by
	 * individual processors.
	 */
	protected void processChildren(RTFOBase item){
		if (item.childrenCount() > 0){
			//start with first item
			RTFOBase cur = item.getChild(0);
			
			while (cur != null){
				// The next sibling is read before processing, because process may detach cur and
				// cut its sibling link.
				RTFOBase next = cur.getNextSibling();
				
				//process this node
				process(cur);
				
				if (cur.getParent() == null){
					//the node was removed from the tree, so "next" must be used for the next iteration
					cur = next;
				} else {
					//whatever the content is, just head for the next sibling
					cur = cur.getNextSibling();
				}
			}
		}
	}
	
	protected Pipeline getPipeline(){
		return mModule.getPipeline();
	}
	
	public RTFODocument getDoc() {
		return mDoc;
	}

	public void setDoc(RTFODocument doc) {
		this.mDoc = doc;
	}
}
