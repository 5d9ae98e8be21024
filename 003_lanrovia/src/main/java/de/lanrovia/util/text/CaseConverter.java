package de.lanrovia.util.text;

import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Convert given string to "title case".
 */
public class CaseConverter
{
	/**
	 * Default list of words that stay lower-case inside a title, read from lowercase-words.txt
	 */
	private static final ArrayList<String> lowercaseWords = Utility.splitTextToLines(new DiskFile(CaseConverter.class.getResource("lowercase-words.txt").toExternalForm()).readToStringBuffer("UTF-8").toString(), true, false);

	/**
	 * Default list of proper words whose spelling is kept as given, read from proper-words.txt
	 */
	private static final ArrayList<String> properWords = Utility.splitTextToLines(new DiskFile(CaseConverter.class.getResource("proper-words.txt").toExternalForm()).readToStringBuffer("UTF-8").toString(), true, false);

	/**
	 * A list of words that must not be capitalized
	 *
	 * @return the default lowercase words list that the converter uses
	 */
	public static ArrayList<String> getDefaultLowercaseWords()
	{
		// Returns the shared list itself; changing it changes the default for all later calls.
		return lowercaseWords;
	}

	/**
	 * A list of proper words with a fixed spelling
	 *
	 * @return the default proper words list that the converter uses
	 */
	public static ArrayList<String> getDefaultProperWords()
	{
		return properWords;
	}

	/**
	 * Convert a String to "title case".
	 *
	 * @param originalText      the text to convert to titlecase
	 * @param localLowercase    custom lowercase words list used instead of the default, or <code>null</code> for the default
	 * @param localProper       custom proper noun list used instead of the default, or <code>null</code> for the default
	 *
	 * @return the text converted to title case
	 */
	public static String convertToTitleCase(String originalText, ArrayList<String> localLowercase, ArrayList<String> localProper)
	{
		StringBuffer newText = new StringBuffer();

		// lookup tables: lower-cased word -> word as spelled in the list
		HashMap<String, String> globalProperHash = new HashMap<String, String>();
		HashMap<String, String> globalLowercaseHash = new HashMap<String, String>();
		{
			// A custom list replaces the default rather than extending it.
			if (localProper == null) localProper = properWords;

			for (String properWord : localProper)
			{
				// Keyed by lower case so lookups ignore case, while the value keeps the listed
				// spelling; entries differing only in case keep the last one.
				globalProperHash.put(properWord.toLowerCase(), properWord);
			}
		}
		{
			if (localLowercase == null) localLowercase = lowercaseWords;

			for (String lowercaseWord : localLowercase)
			{
				globalLowercaseHash.put(lowercaseWord.toLowerCase(), lowercaseWord);
			}
		}

		// A word is letters, digits or currency symbols, then any characters except whitespace,
		// ASCII punctuation, em dash, curly quotes, single guillemets and hyphen. "well-known" is
		// therefore two words.
		Pattern p = Pattern.compile(
			//  Alpha+digits+currency symbols    Non-harmful punctuation and symbols
			"(?:\\p{IsAlphabetic}|\\d|\\p{Sc})+[^\\s\\p{Punct}\\u2014\\u2018-\\u201F\\u2039\\u203a-]*");

		Matcher m = p.matcher(originalText);
		// i counts the words seen; the rules that lower-case a word require i != 0, so the first
		// word is never forced to lower case.
		int i = 0;
		while (m.find())
		{
			String originalWord = m.group();
			int offset = m.start();
			String originalString = originalText;

			// An "s" after an apostrophe stays lower case: "John's" keeps its "s".
			if ((i != 0) && ("s".equalsIgnoreCase(originalWord)) && originalString.substring(offset - 1, offset).matches("['\u2019\u00b4]"))
				m.appendReplacement(newText, Matcher.quoteReplacement(originalWord.toLowerCase()));
			else if ((originalWord.length() == 1) && (offset >= 1) && ((offset + originalWord.length() + 1) <= originalString.length()) && (originalString.charAt(offset - 1) == '(') && (originalString.charAt(offset + 1) == ')'))
				// if a single letter is followed by ")", e. g. "(a)"
				m.appendReplacement(newText, Matcher.quoteReplacement(originalWord.toUpperCase()));
			else if (originalWord.matches("\\d{2,}[sS]"))
				// words like "60s" must not get capitalized
				m.appendReplacement(newText, Matcher.quoteReplacement(originalWord.toLowerCase()));
			else if ( // word not followed by '-' or word followed by '-' and preceded by '-':
				(i != 0) && ((offset + originalWord.length()) != originalString.length()) && (globalLowercaseHash.get(originalWord.toLowerCase()) != null) && !(originalString.substring(offset - 2, offset - 1).matches("[:\\u2013\\u2014-]")) && ((originalString.charAt(offset + originalWord.length()) != '-') || (originalString.charAt(offset - 1) == '-')) && !(originalString.substring(offset - 1, offset).matches("[^\\s-\\(]")))
				// if word is also in globalLowercaseHash
				m.appendReplacement(newText, Matcher.quoteReplacement(globalLowercaseHash.get(originalWord.toLowerCase())));
			else if (globalProperHash.get(originalWord.toLowerCase()) != null)
				// if word is also in globalProperHash
				m.appendReplacement(newText, Matcher.quoteReplacement(globalProperHash.get(originalWord.toLowerCase())));
			else if (originalWord.substring(1).matches(".+(\\p{javaUpperCase}(?=\\p{javaLowerCase})|\\..|_.).*"))
				// if word matches Java upper-case -> lower-case pattern, e. g. MyClass
				// or has "." in the middle of the word: e.g. blogspot.com
				// or _ in the middle: no_branding
				m.appendReplacement(newText, Matcher.quoteReplacement(originalWord));
			else
				m.appendReplacement(newText, Matcher.quoteReplacement(originalWord.substring(0, 1).toUpperCase() + originalWord.substring(1).toLowerCase()));

			i++;
		}
		// Copies the text after the last word; the text between words passes through unchanged.
		m.appendTail(newText);

		return newText.toString();
	}

	/** Test function to demonstrate API use. */
	public static void main(String[] args) throws Exception
	{
		for (String arg : args)
		{
			System.out.println(arg + " ==> " + convertToTitleCase(arg, null, null));
		}
	}
}
