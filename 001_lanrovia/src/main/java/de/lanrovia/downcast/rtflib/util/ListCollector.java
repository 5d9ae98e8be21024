package de.lanrovia.downcast.rtflib.util;

import de.lanrovia.downcast.rtflib.RTFODocument;
import de.lanrovia.downcast.rtflib.RTFOListItem;
import de.lanrovia.downcast.rtflib.RTFOPart;
import de.lanrovia.downcast.rtflib.RTFOSection;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.sys.HostProperties;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Gather all list objects.<br>
 * The list collector will go through all lists in the document, create arrays of lists which can be added consecutive to
 * a single list declaration (list definition + list overrides, called "list table" by us), and create according flags
 * for all the list items.
 */
public class ListCollector {
	public static final int kLevelUnknown   = -2;
	public static final int kLevelGrouperOnly = -1;

	private Stack<ListCollectorItem> openItems = new Stack<ListCollectorItem>();
	private ArrayList<ListCollectorItem> collectedLists = new ArrayList<ListCollectorItem>();
	private RTFODocument theDoc = null;
	private ListCollectorItem preceding = null; 

	public ListCollector(RTFODocument doc){
		this.theDoc = doc;
	}
	
	/**
	 * A list item was entered.
	 */
	public void enterItem(ListItemObject item){
		ListObject thisList = item.getParentList();
		// create new collector item
		ListCollectorItem colListItem = new ListCollectorItem(thisList, item, 
				(thisList.getParent() instanceof RTFOListItem) 	// OK: list is already a child of a list item
					|| (item instanceof RTFOSection) && !(thisList instanceof RTFOPart) ? 
						kLevelUnknown : 0);
		openItems.push(colListItem);
		
		//set the 'preceding' item
		colListItem.setPreceding(preceding);
		preceding = colListItem;
	}

	/**
	 * A list item was exited, collapse the open groups.
	 */
	public void exitItem(ListItemObject item){
		//close the last group
		ListCollectorItem colListItem = openItems.pop();
		colListItem.postInitialize();
		
		if (colListItem.getActualListLevel() == 0){
			//member of a top-level list
			// make this a toplevel group
			ListObject thisList = item.getParentList();
			ListItemObject lastItem = null;
			
			//normally the last child will be the last item, but the last visible list item will do
			for (int i = thisList.childrenCount()-1; i >= 0; i--){
				if (thisList.getChild(i) instanceof ListItemObject){
					lastItem = (ListItemObject)thisList.getChild(i);
					break;
				}
			}
			
			// A top-level list is collected only once, when its last ListItemObject child exits.
			if (lastItem == item){
				// this is the last item, collect this list
				collectedLists.add(colListItem);
			}
			
		} else {
			//nested inside a top-level list
			ListCollectorItem curTopLevelItem = openItems.peek();
			//nested list item inside top-level list
			curTopLevelItem.appendChild(colListItem);
		}
	}

	/**
	 * Group, number and analyze all collected lists, and create the list tables.
	 */
	public void postProcess(){
		
		theDoc.logDebug(8, "BEFORE grouping top-level lists: \n" + this.toString());
		
		//we have now list of top-level-list objects, which may include sublevels
		collectedLists = groupTopLevelItems(collectedLists);

		theDoc.logDebug(8, "AFTER grouping top-level lists: \n" + this.toString());
		
		updateListLevelInfo(collectedLists);
		
		theDoc.logDebug(8, "AFTER updating level info: \n" + this.toString());
		
		//create arrays of consecutively numbered lists
		// the arrays may be considered to become separate lists
		for (int i = 0; i < collectedLists.size(); i++){
			//for each top-level list, we get an array of lists, where each can be added to the same <LIST>-declaration
			postProcessList(collectedLists.get(i));
		}
	}
	
	private void postProcessList(ListCollectorItem list){
		theDoc.logDebug(8, "BEFORE creating optimized array structure: \n" + list.toString());
		
		ArrayList<ArrayList<ListCollectorItem>> optimizedList = new ArrayList<ArrayList<ListCollectorItem>>();

		// replace nested structrure by optimized array of lists (one top-level item, and all its children in arrays).
		// One top-level item may group more than one child lists
		list.createOptimizedDataStructureRecursive(optimizedList);

		theDoc.logDebug(8, "AFTER creating optimized array structure: \n" + optimizedList.toString());
		
		//resolve the start / restart flags for all items
		updateItemNumbers(optimizedList);
		
		theDoc.logDebug(8, "AFTER update item numbers: \n" + list.toString());
		
		//mark all the restart="false" cases
		updateDiscontinuityFlags(optimizedList);
		
		theDoc.logDebug(8, "AFTER update discontinuity flags: \n" + list.toString());
		
		createListTables(optimizedList, list);
	}
	
	/**
	 * Calculate the levels of all items, starting at the roots.
	 */
	private void updateListLevelInfo(ArrayList<ListCollectorItem> roots){
		//work on roots only
		for (int i = roots.size()-1; i >=0; i--){
			ListCollectorItem root = roots.get(i);
			root.calculateLevelsRecursive(ListCollector.kLevelGrouperOnly);
		}
	}
	
	/**
	 * Group all top-level items which are directly succeeding each other into a single list.<br>
	 * Items of the same manual list group are appended to the group of their first item.
	 */
	private ArrayList<ListCollectorItem> groupTopLevelItems(ArrayList<ListCollectorItem> roots){
		ArrayList<ListCollectorItem> ret = new ArrayList<ListCollectorItem>();
		ListCollectorItem newRoot = null;

		ListObject curList = null; 
		for (int i = 0; i < roots.size(); i++){
			ListCollectorItem curRoot = roots.get(i);
			// Consecutive roots are compared by list identity; equal lists that are not the same
			// object start a new group.
			if (curRoot.getListRef() != curList){
				//colect the previous list's root group, if it exists
				if (newRoot != null){
					ret.add(newRoot);
					newRoot = null;
				}
				//create root for this list
				newRoot = new ListCollectorItem(curRoot.getListRef(), null, ListCollector.kLevelGrouperOnly);
				newRoot.postInitialize();
				curList = curRoot.getListRef();
			}
			
			//find any flags, which say that the next list must be appended to this item
			newRoot.appendChild(curRoot);
			
			int manualGroup = curRoot.getManualListGroup();
			if (manualGroup != -1){
				//append all following lists of the same manual group
				
				for (int n = i+1; n < roots.size(); n++){
					ListCollectorItem test = roots.get(n);
					if (test.getManualListGroup() == manualGroup){
						//append the list
						newRoot.appendChild(test);
						//remove from array
						roots.remove(n--);
					}
				}
			}
		}
		
		//collect the previous list's root group, if any
		if (newRoot != null){
			ret.add(newRoot);
			newRoot = null;
		}
		
		return ret;
	}

	/**
	 * Assign the correct "value" values to ALL items.<br>
	 * This operation will work on the array structure, i.e. for each array, the item numbers
	 * must be set now. The value set will contain the start-number at item level, so nested
	 * lists do not need to know the real value.<br>
	 */
	public void updateItemNumbers(ArrayList<ArrayList<ListCollectorItem>> groups){
		for (int group = 0; group < groups.size(); group++){
			ArrayList<ListCollectorItem> cur = groups.get(group);
			//touch all items in the list, and assign proper value
			int nextValue = 1;
			int value = 0;
			for (int i = 0; i < cur.size(); i++){
				boolean restartFlag = false;
				ListCollectorItem curRoot = cur.get(i);
				//find previous list on same tree height
				ListCollectorItem parentListRoot = getPrecedingItemWithSameParent(i, cur);
				// A restart happens for the first entry of a group, or when no earlier entry
				// shares this entry's list.
				if (i > 0){
					if (parentListRoot == null){
						//first on this level
						restartFlag = true;
					}
				} else {
					//0 => first item => implies new list
					restartFlag = true;
				}
				
				if (restartFlag){
					//new list for this group, default according to list style definition
					nextValue =  
						curRoot.getListRef().getListProperties().getPropertyAsInt(PropertyConstants.kCSS_ListNumberingAbsolute, 1);
					
					//treat the first item as special
					curRoot.setFirstInList(true);
					if (curRoot.getActualListLevel() == 0){
						//the first item must be the real first item in the list, no predecessor
						curRoot.setPreceding(null);
					}
				}
				
				//apply the start value from the current item, if any
				try{
					// Without a preceding entry, the default is the list start value. Example: a
					// predecessor numbered 4 and no own start value give 5.
					nextValue = curRoot.getItemRef().getListProperties().getPropertyAsInt(PropertyConstants.kCSS_ListNumberingAbsolute, parentListRoot == null ? nextValue : parentListRoot.getItemNumber() + 1);
				} catch(Exception e){
					//keep the current value
				}
				
				value = nextValue;
				//value is nextNumber, or startAt(), or start-at value of current item
				curRoot.setItemNumber(value);
			}	//next item in the group
		}	//next group
	}

	/**
	 * Find a preceding item with a similar parent, scanning an array for it.<br>
	 * 
	 */
	private ListCollectorItem getPrecedingItemWithSameParent(int i, ArrayList<ListCollectorItem> groups){
		ListCollectorItem curRoot = groups.get(i);
		//find previous list on same tree height
		for (int n = i-1; n >= 0; n--){
			ListCollectorItem test = groups.get(n);
			// Lists are compared by identity, not by equality.
			if (curRoot.getListRef() == test.getListRef()){
				return test;
			}
		}
		return null;
	}

	/**
	 * This method must work on array-transformed group data.<br>
	 * It goes through the array structure, and marks the discontinuities in numbering and style.<br>
	 */
	public void updateDiscontinuityFlags(ArrayList<ArrayList<ListCollectorItem>> lists){
		for (int i = 0; i < lists.size(); i++){
			ArrayList<ListCollectorItem> cur = lists.get(i);

			//the first item has no predecessor
			for (int n = 1; n < cur.size(); n++){
				ListCollectorItem previousRoot = this.getPrecedingItemWithSameParent(n, cur);
				ListCollectorItem curRoot = cur.get(n);

				boolean styleDisturbed  = false;
				boolean numberDisturbed = false;
				
				if (previousRoot != null){
					if (!previousRoot.isListStyleReference()){
						//check the numbering in a list
						//are there gaps in the list items following each other?
						int diff = previousRoot.compareWithNext(curRoot);

						// Code 1 marks a number break, 2 a style break and 3 both; any other code
						// leaves both flags clear.
						switch (diff){
							case 1:
								numberDisturbed = true;
								break;
							case 2:
								styleDisturbed  = true;
								break;
							case 3:
								numberDisturbed = true;
								styleDisturbed  = true;
								break;
						}
					} else {
						// For style references, both neighbours are flagged by their own
						// start-value property, without compareWithNext.
						if (previousRoot.getEffectiveProps().exists(PropertyConstants.kCSS_ListNumberingAbsolute)){
							previousRoot.setDiscontinuityNumber(true);
						}
						if (curRoot.getEffectiveProps().exists(PropertyConstants.kCSS_ListNumberingAbsolute)){
							//list restart flag
							curRoot.setDiscontinuityNumber(true);
						}
					}
				} else {
					//first item's start-value, or restart-flag in list style references
					if (curRoot.getEffectiveProps().exists(PropertyConstants.kCSS_ListNumberingAbsolute)){
						//if property set for start-value
						numberDisturbed = true;
					}
				}
				
				if (styleDisturbed){
					curRoot.setDiscontinuityStyle(true);
				}
				if (numberDisturbed){
					curRoot.setDiscontinuityNumber(true);
				}
			}
		}
	}
	
	/**
	 * Create the dynamically resizable list table.
	 */
	private void createListTables(ArrayList<ArrayList<ListCollectorItem>> lists, ListCollectorItem root){
		
		theDoc.logMessage(6, "BEFORE CREATE LIST: {0}\n", new Object[] { this });
		
		//go through array structure, and create data
		root.createListTablesRecursive(lists);

		theDoc.logMessage(5, "LIST + OVERRIDE TABLES: {0}\n", new Object[] { theDoc.getListTable() });
	}

	@Override
	public String toString(){
		StringBuffer ret = new StringBuffer();
		ret.append(HostProperties.getLineSep());
		for (int i = 0; i < collectedLists.size(); i++){
			ret.append(collectedLists.get(i).toString());
			ret.append(HostProperties.getLineSep());
		}
		return ret.toString();
	}
	
}
