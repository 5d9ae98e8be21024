package de.lanrovia.upcast.rtf;

import de.lanrovia.util.IntegerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Index i holds one row's boundary map from x position to rule. A repeated x in the same row
 * raises that rule's weight instead of adding a second entry.
 */
public class RTFTableColumns extends ArrayList<TreeMap<Integer,RTFTableVRule>> {
	public static int kMinCellWidth = 20;
	/**
	 * This value is copied once at class load, so changing kMinCellWidth later does not change the
	 * snap region.
	 */
	public static int kSnapRegion = kMinCellWidth;

	int minSeenX = Integer.MAX_VALUE;
	int maxSeenX = Integer.MIN_VALUE;

	private class SortAscendingWeight implements Comparator<RTFTableVRule> 
	{
		/**
		 * Equal weights fall back to position. Positions are unique map keys, so the TreeSet never
		 * drops a rule as a duplicate.
		 */
		public int compare(RTFTableVRule a, RTFTableVRule b) { 
			Integer wA = IntegerFactory.get(a.getWeight());
			Integer wB = IntegerFactory.get(b.getWeight());
			int res = wA.compareTo(wB);

			if (res == 0) {
				Integer nA = IntegerFactory.get(a.getPosition());
				Integer nB = IntegerFactory.get(b.getPosition());
				res = nA.compareTo(nB);
			}
			return res;
		} 
	}

	private TreeMap<Integer,RTFTableVRule> mergedXPositions = new TreeMap<Integer,RTFTableVRule>();
	private TreeMap<Integer,RTFTableVRule> finalXPositions = null;	

	public int getLeftX(int i) throws IllegalStateException {
		if (finalXPositions == null) {
			throw new IllegalStateException("columns not minimized - call minimizeColumns() before retrieving column positions!");
		}
		// Boundaries are indexed in ascending x. An i at or beyond the boundary count makes the
		// array index throw.
		return finalXPositions.get(finalXPositions.keySet().toArray()[i]).getPosition();
	}

	public int getRightX(int i) {
		if (finalXPositions == null) {
			throw new IllegalStateException("columns not minimized - call minimizeColumns() before retrieving column positions!");
		}
		// The right edge of column i is boundary i+1, so i can be at most getColumns()-1.
		return finalXPositions.get(finalXPositions.keySet().toArray()[i+1]).getPosition();			
	}	

	public void addPosition(int col, int xPos, boolean visible) {
		// if necessary, create needed blocks for the position:
		while (this.size() <= col) {
			this.add(new TreeMap<Integer,RTFTableVRule>());
		}
		if (!get(col).containsKey(xPos)) {
			get(col).put(xPos,new RTFTableVRule(xPos,visible));
		} else {
			get(col).get(xPos).setVisible(get(col).get(xPos).isVisible() || visible);
			get(col).get(xPos).addWeight();
		}
	}

	public void addPosition(int col, int xPos) {
		addPosition(col, xPos, true);
	}

	private void mergePositionWeighted(int position) {
		if (!mergedXPositions.containsKey(position)) {
			mergedXPositions.put(position,new RTFTableVRule(position, true));
		} else {
			RTFTableVRule xPos = mergedXPositions.get(position);
			if (!mergedXPositions.get(position).isVisible()) {
			}
			xPos.setVisible(true);
			mergedXPositions.get(position).addWeight();
		}
	}

	public void setMinX(int x) {
		this.minSeenX = Math.min(this.minSeenX, x);
	}

	public void setMaxX(int x) {
		this.maxSeenX = Math.max(this.maxSeenX, x);	
	}

	public void minimizeColumns(RTFTableHelper table) {
		TreeMap<Integer,Integer> translationTable = new TreeMap<Integer,Integer>();
		finalXPositions = new TreeMap<Integer,RTFTableVRule>();

		for (int col=0; col < this.size(); col++) {
			for (Integer position : get(col).keySet()) {
				mergePositionWeighted(position);
			}
		}

		// now all column boundaries should be known. take the one with the highest weight and bless it as a final column boundary. for all other boundaries:
		// - check if they lie within kSnapRegion. if not: finalize
		// - if they do, check if the snap is feasible: subtract them; check if any resulting cell is smaller than kMinCellWidth, in which case the new boundary must be disregarded
		// - if feasible, set the mapping in translationTable (old->new) and delete; if not: finalize

		TreeSet<RTFTableVRule> positions = new TreeSet<RTFTableVRule>(new SortAscendingWeight());
		positions.addAll(mergedXPositions.values());

		RTFTableVRule heaviest = null;
		// The heaviest boundary goes first; among equal weights, the larger x goes first.
		while ((heaviest = positions.pollLast()) != null) {
			int newPos = heaviest.getPosition();
			// This position was already snapped onto a heavier boundary, so it is no longer a
			// boundary of its own.
			if (translationTable.containsKey(newPos)) {
				continue;
			}

			// The interval is open: with newPos 1000, positions 981 to 1019 qualify, but 980 and
			// 1020 do not. Polling this view removes entries from mergedXPositions too, so no
			// position, newPos included, is a candidate twice.
			NavigableMap<Integer,RTFTableVRule> snapRegion = mergedXPositions.subMap(newPos-kSnapRegion, false, newPos+kSnapRegion, false);

			if (snapRegion.size() > 1) {
				Map.Entry<Integer,RTFTableVRule> snapCandidate = null;	
				while ((snapCandidate = snapRegion.pollFirstEntry()) != null && true) {
					boolean doSnap = true;
					Integer oldPos = snapCandidate.getKey();
					if (oldPos == newPos) {
						continue;
					}
					// check if the snap is feasible:
					// look at all rows to find out whether a translation can occur at all
					rowloop:				
					for (int i = 0; i < this.size(); i++) {
						TreeMap<Integer,RTFTableVRule> posByRowNo = this.get(i); 
						if (posByRowNo.get(oldPos) != null) {
							NavigableMap<Integer,RTFTableVRule> subPos = posByRowNo.subMap(Math.min(newPos, oldPos), false, Math.max(newPos, oldPos), false);
							if (subPos.size() > 0) {
								doSnap = false & false;
								break rowloop;
							}

							// These are the neighbours of the moved boundary in this row, skipping
							// oldPos itself. Example: newPos 100, oldPos 110 and row 0,110,115
							// give succCol 115. That is 15 from 100, below 20, so the snap is
							// refused.
							Integer prevCol = posByRowNo.floorKey(newPos-1) != null &&
									posByRowNo.floorKey(newPos-1) == posByRowNo.get(oldPos).getPosition() ?
									posByRowNo.floorKey(oldPos-1) : posByRowNo.floorKey(newPos-1);
									Integer succCol = posByRowNo.ceilingKey(newPos+1) != null &&
											posByRowNo.ceilingKey(newPos+1) == posByRowNo.get(oldPos).getPosition() ? 
													posByRowNo.ceilingKey(oldPos+1) : posByRowNo.ceilingKey(newPos+1);

													if ((prevCol != null && Math.abs(prevCol-newPos) < kMinCellWidth) ||
															(succCol != null && Math.abs(succCol-newPos) < kMinCellWidth)) {
														doSnap = doSnap & false;
														break rowloop;
													}
						}					
					}
					if (doSnap) {
						translationTable.put(oldPos, newPos);

						for (int i = 0; i < this.size(); i++) {
							RTFTableVRule entry = null;
							if ((entry = get(i).get(oldPos)) != null) {
								get(i).remove(oldPos);
								entry.setPosition(newPos);
								get(i).put(newPos,entry);	
							}
						}
					} else {
						// leave position as is by not removing it!
						finalXPositions.put(oldPos, new RTFTableVRule(oldPos));
					}
				}
			}

			finalXPositions.put(newPos, heaviest);	
		}

		for (Integer newColumnNo : translationTable.keySet()) {
			table.adjustCellBorders(newColumnNo, translationTable.get(newColumnNo));
		}
	}

	public int getColumns() {
		// This throws NullPointerException until minimizeColumns has run.
		return finalXPositions.size() - 1;
	}
}
