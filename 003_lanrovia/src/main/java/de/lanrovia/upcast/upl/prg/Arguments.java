package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds two parallel vectors: the program at index i belongs to the value at index i. addArgument(Prg)
 * fills only programs, and values are filled by eval or addArgumentWithValue, so the sizes can
 * differ until then.
 */
public class Arguments extends Prg {

	private Vector<Prg>			programs	= null;
	private Vector<UPLValue>	values		= null;

	public Arguments() {

		super(null);

		programs = new Vector<Prg>();
		values = new Vector<UPLValue>();
	}

	public Arguments addArgument(Prg program) {

		// The Arguments node is built with a null start symbol and takes the start symbol of the first
		// program added.
		if (this.startSymbol == null) {
			this.startSymbol = program.getStartSymbol();
		}

		this.programs.add(program);

		return this;
	}

	/**
	 * Replaces the programs by value expressions of the current values.
	 */
	public void rebuildPrograms() {

		// Afterwards the programs hold exactly one ValueExpr per current value, in value
		// order, and the old programs are dropped.
		this.programs = new Vector<Prg>();

		Enumeration en = this.values.elements();
		while (en.hasMoreElements()) {

			UPLValue currentVal = (UPLValue) en.nextElement();
			ValueExpr ve = new ValueExpr(currentVal);
			this.programs.add(ve);
		}
	}

	/**
	 * Sorts the arguments given in this {@link Arguments} by their values using the given {@link UPLId}.
	 * 
	 * @param sortKey The UPLId specifying the sort order: starting with "descending" sorts descending, otherwise ascending; ending with
	 *            "removeDuplicates" drops duplicate values.
	 * @return A {@link Arguments} object containing the sorted arguments.
	 */
	public Arguments sort(UPLId sortKey) {

		Vector<Prg> sortedPrograms = new Vector<Prg>();
		Vector<UPLValue> sortedValues = new Vector<UPLValue>();

		// Both checks ignore case, so "descendingRemoveDuplicates" sorts descending and drops
		// duplicates, while any other key sorts ascending.
		boolean removeDuplicates = false;
		if (sortKey.toString().toLowerCase().endsWith("removeduplicates")) {
			removeDuplicates = true;
		}

		boolean sortAscending = true;
		if (sortKey.toString().toLowerCase().startsWith("descending")) {
			sortAscending = false;
		}

		// Insertion sort. Each value walks the sorted list from the start and goes before the
		// first element it precedes. Example, ascending 3,1,2: [3], then [1,3], then 2 passes 1
		// and goes before 3, giving [1,2,3]. An equal value goes before its existing twin.
		// Requires programs to have at least as many entries as values.
		for (int posOfCurrentValue = 0; posOfCurrentValue < this.values.size(); posOfCurrentValue++) {
			int posOfSortedValues = 0;
			boolean insertedValue = false;

			UPLValue currentValue = this.values.elementAt(posOfCurrentValue);

			// remember the program to be executed for the current value in case it fits in
			Prg programOfCurrentValue = this.programs.elementAt(posOfCurrentValue);

			Enumeration<UPLValue> sortedValueEnumeration = sortedValues.elements();
			while (sortedValueEnumeration.hasMoreElements()) {
				UPLValue sortedValue = sortedValueEnumeration.nextElement();

				try {
					int comparison = currentValue.compareTo(2, sortedValue);

					if (comparison == 0) {
						// There is a value which is exactly equal.
						if (!removeDuplicates) {
							// Only insert the current value if we don't omit duplicates.
							sortedPrograms.insertElementAt(programOfCurrentValue, posOfSortedValues);
							sortedValues.insertElementAt(currentValue, posOfSortedValues);
						}
						insertedValue = true;
						break;
					}

					if (sortAscending) {
						if (comparison < 0) {
							// the current value is insertable at an ascending place.
							sortedPrograms.insertElementAt(programOfCurrentValue, posOfSortedValues);
							sortedValues.insertElementAt(currentValue, posOfSortedValues);
							insertedValue = true;
							break;
						}
					} else {
						if (comparison > 0) {
							// the current value is insertable at a descending place.
							sortedPrograms.insertElementAt(programOfCurrentValue, posOfSortedValues);
							sortedValues.insertElementAt(currentValue, posOfSortedValues);
							insertedValue = true;
							break;
						}
					}

				} catch (UPLValueException uvex) {
					// comparison wasn't possible
				}

				posOfSortedValues++;
			}

			if (!insertedValue) {
				// append at end if there was no match for comparison
				sortedPrograms.add(programOfCurrentValue);
				sortedValues.add(currentValue);
			}
		}

		this.programs = sortedPrograms;
		this.values = sortedValues;

		return this;
	}

	/**
	 * Inserts the given program and value at a place in this arguments according to the given value. This works assuming the values of this arguments are already
	 * sorted. The behaviour for duplicates is specified by skipDuplicates. If skipDuplicates is true, nothing will be inserted if the value is already present.
	 */
	public Arguments insertSorted(Prg program, UPLValue value, UPLBool skipDuplicates) {

		// Assumes the values are already ascending. The new pair goes before the first value that
		// is equal to or greater than it. Equality is tested first so that skipDuplicates can
		// decide whether anything is inserted.
		int posOfSortedValues = 0;
		boolean insertedValue = false;

		Enumeration<UPLValue> sortedValueEnumeration = this.values.elements();
		while (sortedValueEnumeration.hasMoreElements()) {
			UPLValue sortedValue = sortedValueEnumeration.nextElement();

			try {
				if (sortedValue.compareTo(0, value) == 0) {

					if (!skipDuplicates.getEffectiveBooleanValue()) { // insert even if the value is already present.
						this.programs.insertElementAt(program, posOfSortedValues);
						this.values.insertElementAt(value, posOfSortedValues);
					}

					insertedValue = true;
					break;
				}

				if (sortedValue.compareTo(0, value) >= 0) {
					this.programs.insertElementAt(program, posOfSortedValues);
					this.values.insertElementAt(value, posOfSortedValues);
					insertedValue = true;
					break;
				}

			} catch (UPLValueException uvex) {
			}

			posOfSortedValues++;
		}

		if (!insertedValue) {
			// append at end if there was no match for comparison.
			this.addArgumentWithValue(program, value);
		}

		return this;
	}

	public Arguments addArgumentWithValue(Prg program, UPLValue value) {

		if (this.startSymbol == null) {
			this.startSymbol = program.getStartSymbol();
		}

		this.programs.add(program);
		this.values.add(value);

		return this;
	}

	public Arguments set(int n, Prg program, UPLValue value) {

		this.programs.set(n, program);
		this.values.set(n, value);

		return this;
	}

	public Arguments insert(int n, Prg program, UPLValue value) {

		this.programs.insertElementAt(program, n);
		this.values.insertElementAt(value, n);

		return this;
	}

	public void remove(int n) {

		// An index out of range is ignored without error.
		if (n < 0 || this.programs.size() <= n) {
			return;
		}
		this.programs.removeElementAt(n);
		if (this.values.size() > n) {
			this.values.removeElementAt(n);
		}
	}

	/**
	 * Counts programs, which can exceed the number of values before eval has run.
	 */
	public int getArgumentCount() {
		return this.programs.size();
	}

	public Prg getArgumentPrg(int n) {
		return this.programs.get(n);
	}

	public UPLValue getArgumentValue(int n) {
		return this.values.get(n);
	}

	/**
	 * Executes all programs and stores their results as the values. A normal addArgument() on this object does not execute the programs.
	 */
	@Override
	public UPLValue eval(Context context) throws UPLEvalException {

		UPLValue resultValue = null;

		this.obeyBreakpoint(context);

		resultValue = this.evalBody(context);

		return resultValue;
	}

	@Override
	protected UPLValue evalBody(Context context) throws UPLEvalException {

		// Values are rebuilt from scratch on every run, in program order. If a program throws, the
		// values stay partly filled. The null result means callers read the values through
		// getValue.
		this.values = new Vector<UPLValue>();

		Enumeration en = this.programs.elements();
		while (en.hasMoreElements()) {
			Prg program = (Prg) en.nextElement();
			UPLValue nextValue = program.eval(context);
			this.values.add(nextValue);
		}

		return null;
	}

	/**
	 * Example output "Arguments(T1,T2)"; with no values, "Arguments()".
	 */
	public String getTypeNames() {

		UPLValue returnValue = null;
		boolean first = true;
		String sign = "";

		String result = "Arguments(";

		if (this.values != null) {
			Enumeration en = this.values.elements();
			while (en.hasMoreElements()) {
				if (!first) {
					result += ",";
				} else {
					first = false;
				}

				returnValue = (UPLValue) en.nextElement();
				result += returnValue.getTypeName();
			}
		}

		result += ")";

		return result;
	}

	@Override
	public String getDebugString() {

		Prg program = null;
		boolean first = true;
		String sign = "";

		String result = "Arguments(";

		if (this.programs != null) {
			Enumeration en = this.programs.elements();
			while (en.hasMoreElements()) {
				if (!first) {
					result += ",";
				} else {
					first = false;
				}

				program = (Prg) en.nextElement();
				result += program.getDebugString();
			}
		}

		result += ")";

		return result;
	}
}
