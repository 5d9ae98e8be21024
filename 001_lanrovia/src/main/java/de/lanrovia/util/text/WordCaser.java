/*
 * Recases the words of a string in the manner of a title. Each alphabetic word is looked up
 * case-insensitively in a lowercase list and a proper-word list: an inner word may take its
 * lowercase form, a proper word its stored spelling, a mixed-case word stays as written and any
 * other word is capitalized. The default lists load once from resource files with the class.
 */
package de.lanrovia.util.text;

import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordCaser {

  /**
   * getResource returns null when a file is absent, so a missing resource makes class
   * initialization fail.
   */
  private static final ArrayList<String> lowercaseWords =
     Utility.splitTextToLines(new DiskFile(WordCaser.class.getResource("lowercase-words.txt").toExternalForm()).readToStringBuffer("UTF-8").toString(), true, false);

  private static final ArrayList<String> properWords =
     Utility.splitTextToLines(new DiskFile(WordCaser.class.getResource("proper-words.txt").toExternalForm()).readToStringBuffer("UTF-8").toString(), true, false);

  public static String applyDictionaryCase(String str, ArrayList<String> lowercaseWords, ArrayList<String> properWords) {
    StringBuffer output = new StringBuffer();
    HashMap<String, String> properWordsMap = new HashMap<String, String>();
    HashMap<String, String> lowercaseWordsMap = new HashMap<String, String>();
    // A null argument falls back to the bundled list; keys are lowercased, so a later duplicate
    // replaces an earlier spelling.
    if (properWords == null)
      properWords = WordCaser.properWords;
    for (String properWord : properWords)
      properWordsMap.put(properWord.toLowerCase(), properWord);
    if (lowercaseWords == null)
      lowercaseWords = WordCaser.lowercaseWords;
    for (String lowercaseWord : lowercaseWords)
      lowercaseWordsMap.put(lowercaseWord.toLowerCase(), lowercaseWord);
    Pattern patternWord = Pattern.compile("\\p{IsAlphabetic}+[^\\s\\p{Punct}\\u2018-\\u2021\\u2039\\u203a-]*");
    Matcher matcherWord = patternWord.matcher(str);
    String word;
    String str2;
    boolean isLowercase;
    while (matcherWord.find()) {
      word = matcherWord.group();
      isLowercase = false;
      int wordStart = matcherWord.start();
      str2 = str;
      if (wordStart > 0) {
        // Example with only "and" listed: in "war and peace", "and" starts at 4 after a space,
        // does not end the string and has no hyphen after it, so it stays "and"; "war" starts at 0
        // and "peace" ends the string, so both become capitalized.
        if ((wordStart+word.length()) != str2.length() && lowercaseWordsMap.get(word.toLowerCase()) != null
           && (wordStart < 2 || ! str2.substring(wordStart - 2, wordStart - 1).matches(":|-|\\u2013|\\u2014")) // wenn davor Satzzeichen
           && (str2.charAt(wordStart + word.length()) != '-' || str2.charAt(wordStart - 1) == '-')
           && ! str2.substring(wordStart - 1, wordStart).matches("[^\\s-]"))
          isLowercase = true;
      }
      // A lowercase decision wins over the proper-word list, which in turn wins over the
      // mixed-case check.
      if (! isLowercase && properWordsMap.get(word.toLowerCase()) != null)
        matcherWord.appendReplacement(output, properWordsMap.get(word.toLowerCase()));
      else if (! isLowercase && word.substring(1).matches(".*(\\p{javaUpperCase}(?=\\p{javaLowerCase})|\\..|_.).*"))
        matcherWord.appendReplacement(output, word);
      else if (isLowercase)
        matcherWord.appendReplacement(output, lowercaseWordsMap.get(word.toLowerCase()));
      else
        matcherWord.appendReplacement(output, word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase());
    }
    matcherWord.appendTail(output);
    return output.toString();
  }

}
