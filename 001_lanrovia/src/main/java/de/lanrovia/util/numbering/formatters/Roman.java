package de.lanrovia.util.numbering.formatters;

/**
 * Provides mapping to and from roman letters.
 */
public class Roman {
    /**
     * An entry of the symbol table: a roman digit and its value.
     */
    public static class SymTab {
        char symbol; // the symbol
        long value; // its value.
        /**
         * Create a new symbol table entry.
         *
         * @param symbol the roman symbol.
         * @param value its value.
         */
        public SymTab(char symbol, long value) {
            this.symbol = symbol;
            this.value = value;
        }
    }
    /** The symbol table, ordered by descending value. */
    public static SymTab[] syms = { new SymTab('M', 1000), new SymTab('D', 500),
            new SymTab('C', 100), new SymTab('L', 50), new SymTab('X', 10),
            new SymTab('V', 5), new SymTab('I', 1) };

    /**
     * Parse the given String with roman digits and return corresponding long
     * value.
     *
     * @param string a string representing the number.
     * @return the numerical value associated with the given string.
     */
    public static long toLong(String string) {
        long sum = 0;
        // value of the last added digit
        long cur = 0;
        char[] romanDigits = string.toUpperCase().toCharArray();

        // Scanning from the right, a digit smaller than the last added one is subtracted: "XIV"
        // gives 5, then 5 - 1 = 4, then 4 + 10 = 14. Characters without an entry are ignored, and
        // an empty string gives 0.
        for (int i = romanDigits.length - 1; i >= 0; --i) {
            for (int j = 0; j < syms.length; ++j) {
                if (syms[j].symbol == romanDigits[i]) {
                    if (syms[j].value >= cur) {
                        sum = sum + syms[j].value;
                        cur = syms[j].value;
                    }
                    else {
                        sum = sum - syms[j].value;
                    }
                }
            }
        }
        return sum;
    }

    /**
     * Convert the given long value to a roman number.
     *
     * @param num the arabic number to convert to roman digits.
     * @return the string representation of the <code>num</code> value.
     */
    public static String toRoman(long num) {
        // Zero or a negative number gives an empty string.
        String sub = "";

        while (num > 0) {
            for (int i = 0; i < syms.length; ++i) {
                if (syms[i].value <= num) {
                    // check for "roman" sums
                    int comp = i + i % 2;
                    if (i > 0 && comp < syms.length &&
                            syms[i - 1].value - syms[comp].value <= num) {
                        sub = sub + syms[comp].symbol + syms[i - 1].symbol;
                        // The value of the pair is taken off; for 9 that is 9 - 10 + 1 = 0.
                        num = num - syms[i - 1].value + syms[comp].value;
                        // Set to -1 so that the loop increment restarts the scan at M.
                        i = -1;
                    }
                    else {
                        sub += syms[i].symbol;
                        num = num - syms[i].value;
                        i = -1;
                    }
                }
            }
        }

        return sub;
    }
}
