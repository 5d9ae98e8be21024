package de.lanrovia.upcast.rtf;

import de.lanrovia.dialog.ProgressMonitor;
import de.lanrovia.upcast.Pipeline;

import java.io.InputStream;
import java.util.Stack;

/**
 * A class to parse a stream of RTF and produce tokens
 * representing the simple primitives of RTF (groups, words, etc)
 */
public class RtfTokenizer {
  private InputStream input;
  private char current;    // current character
  private char pushedBack;    // character which was pushed back
  private boolean hasPushback;
  private boolean seenInput;
  private long bufferSize;
  private boolean inLookahead = false;
  private int lookaheadPos = 0;
  private boolean afterCr = false;
  private long offset;    // absolute offset within file in chars
  private long line = 1;    // current line number
  private long column = 1;  // current column number

  private ProgressMonitor progressListener = null;
  private Pipeline context = null;

  private Stack tokenQueue = new Stack();


  /**
   * Create a tokenizer on an input stream.
   *
   * @param inputStream an input stream
   * @param pipeline the pipeline providing the logger
   */
  public RtfTokenizer(InputStream inputStream, Pipeline pipeline) {
    input = inputStream;
    hasPushback = false;
    seenInput = false;
    offset = 0;
    context = pipeline;
  }


  /**
   * Set size of buffer - for progress listening only.
   *
   * @param currentSize long
   */
  public void setBufferSize(long currentSize) {
    if (currentSize == 0) {
      // A zero size becomes 0x4 << 15 = 131072, so the progress maximum is never 0.
      bufferSize = ((0x4) << 15);
    } else {
      bufferSize = currentSize;
    } // end of if-else
    if (progressListener != null) {
      progressListener.setSubMax(bufferSize);
    } // end of if ()
  }


  public void setProgressListener(ProgressMonitor inProgressListener) {
    progressListener = inProgressListener;
  }


  /**
   * Update the current position which we are parsing.
   * Basically this manages line and column numbers.
   *
   * @param c char
   */
  private void updatePosition(char c) {
    // CR followed by LF counts as one line: afterCr sends that LF to the last branch, which
    // advances the column. "\r\n" adds one line; "\n\n" adds two.
    if (c == '\r') {
      line++;
      afterCr = true;
      column = 1;
    } else if ((c == '\n') && !afterCr) {
      line++;
      afterCr = false;
      column = 1;
    } else {
      afterCr = false;
      column++;
    } // end of if-else
    // ..update the progress listener used to inform
    // about the conversion progress...
    if (progressListener != null) {
      // Progress is reported only when offset is a multiple of 1024, and is capped at bufferSize.
      if ((offset & 0x3ff) == 0) {
        if (bufferSize >= offset) {
          progressListener.setSubProgress(offset);
        } else {
          progressListener.setSubProgress(bufferSize);
        } // end of if-else
      } // end of if ()
    } // end of if ()
  }


  /**
   * Gets the next token from the file.
   *
   * @return the next token or null at EOF
   */
  public RtfToken nextToken() {
    RtfToken nextToken;

    // Queued tokens come first, taken from index 0 in FIFO order despite the Stack type. Invalid
    // tokens are dropped.
    do {
      if (tokenQueue.size() == 0) {
        nextToken = readToken();
      } else {
        nextToken = (RtfToken) tokenQueue.firstElement();
        tokenQueue.removeElementAt(0);
      } // end of if-else
    } while (nextToken != null && !nextToken.isValid());

    return nextToken;
  }


  /**
   * Pushes a token onto the front of the queue.
   *
   * @param nextToken the token to push
   */
  public void pushToken(RtfToken nextToken) {
    // Inserted at index 0, so it is the very next token returned.
    tokenQueue.insertElementAt(nextToken, 0);
  }


  /**
   * Peeks at the next token in the stream, buffering it.
   *
   * @return the next token or null at EOF
   */
  public RtfToken peekToken() {
    RtfToken nextToken = null;
    do {
      // Peeked tokens are appended to the queue, so nextToken later returns them in order.
      // lookaheadPos advances on each peek, so repeated peeks walk forward.
      if ((lookaheadPos + 1) > tokenQueue.size()) {
        int queued = tokenQueue.size();
        nextToken = readToken();
        tokenQueue.insertElementAt(nextToken, queued);
      } else {
        nextToken = (RtfToken) tokenQueue.elementAt(lookaheadPos);
      } // end of if-else
      inLookahead = true;
      lookaheadPos++;
    } while (nextToken != null && !nextToken.isValid());
    return nextToken;
  }


  /**
   * Peeks at the next token in the stream +k, buffering it.
   *
   * @param peekBy int
   */
  public RtfToken peekAhead(int peekBy) {
    // Scans from position 0 and then restores the caller's lookahead state. peekBy of 0 or 1 gives
    // the first token; 3 gives the third.
    int myLookaheadPos = lookaheadPos;
    boolean hadInLookahead = inLookahead;
    lookaheadPos = 0;
    inLookahead = false;

    RtfToken peekFwdToken = null;
    int count = Math.max(0, peekBy - 1);
    while (count >= lookaheadPos) {
      peekFwdToken = peekToken();
    } // end of while ()

    lookaheadPos = myLookaheadPos;
    inLookahead = hadInLookahead;

    return peekFwdToken;
  }


  /**
   * Reads a token from the stream.
   *
   * @return the new token, or null at EOF
   */
  private RtfToken readToken() {
    boolean good = false;
    RtfToken newToken = new RtfToken();

    try {
      // Line breaks before a token are skipped here.
      if (readChar(false)) { // line breaks are skipped
        switch (current) {
          case '{':
            newToken.setId(4);
            newToken.setText("{");
            good = true;
            break;
          case '}':
            newToken.setId(5);
            newToken.setText("}");
            good = true;
            break;
          case '\\':
            good = readEscape(newToken);
            break;
          case '\n':
          case '\r':
            good = true;
            newToken = readToken(); // fetch next token...
            break;
          default:
            newToken.setId(3);
            newToken.setValue(current);
            newToken.setCharCode(current);
            newToken.setText(Character.toString(current));
            good = true;
        } // end of switch
      }
    } catch (Exception e) {
      // Logs the token read so far with line and column, and marks it invalid.
      context.getLogger().message(-135, new Object[]{newToken.getWord(), Long.toString(newToken.getValue()), new Long(line), new Long(column), e.toString()});
      newToken.setValid(false);
      good = true;
    }

    return (good ? newToken : null);
  }


  /**
   * Reads the next character in the stream into the current character.
   *
   * @param skipEOL boolean
   * @return boolean
   */
  private boolean readChar(boolean skipEOL) {
    boolean success = false;

    // A pushed-back character reuses the offset that unreadChar took back. Position is not updated
    // again, so lines and columns are not counted twice.
    if (hasPushback) {
      current = pushedBack;
      success = true;
      hasPushback = false;
      offset++;
    } else {
      try {
        int next;

        // With skipEOL false, CR and LF are skipped but still advance offset, line and column.
        // With true they are returned as a space.
        do {
          next = input.read();
          offset++;
          updatePosition((char) next);
        } while (!skipEOL && ((next == '\r') || (next == '\n')));

        current = (char) next;
        if (next != -1) {
          success = true;
          seenInput = true;
          if ((current == '\r') || (current == '\n')) {
            current = ' '; // force whitespace
          } // end of if ()
        } else {
          // At EOF the increment is taken back, so offset counts only characters actually read,
          // and the current character becomes a space that ends a word and is not read again.
          offset--;
          current = ' ';
        }
      } catch (Exception e) {
        current = ' ';
        success = false;
      }
    }

    return success;
  }


  /**
   * Returns the current character to the reader.
   *
   * @return boolean
   */
  private boolean unreadChar() {
    int counter = 0;
    boolean success = false;

    // Holds one character only. A second unread before a read fails, and so does an unread before
    // any input.
    if (!hasPushback && seenInput) {
      hasPushback = true;
      pushedBack = current;
      offset--;
      success = true;
    } // end of if ()

    return success;
  }


  /**
   * Reads a character escape.
   *
   * @return the token
   */
  private boolean readEscape(RtfToken newToken) {
    boolean good = false;
    if (readChar(false)) {
      // A letter after the backslash starts a control word; anything else is a control symbol.
      switch (Character.getType(current)) {
        case Character.UPPERCASE_LETTER:
        case Character.LOWERCASE_LETTER:
          good = readControlWord(newToken);
          break;
        default:
          good = readSymbol(newToken);
      } // end of switch ()

    }

    return good;
  }


  /**
   * Reads a control word.
   *
   * @return the new token
   */
  private boolean readControlWord(RtfToken newToken) {
    // Reads letters, an optional '-', digits and one delimiter. readChar(true) makes a line break
    // end the word as a space.
    StringBuilder buffer = new StringBuilder(40);
    String word;
    String value = null;
    boolean negative = false;
    boolean hasvalue = false;
    int type = Character.getType(current);

    while ((type == Character.UPPERCASE_LETTER)
      || (type == Character.LOWERCASE_LETTER)) {
      buffer.append(current);
      readChar(true);
      type = Character.getType(current);
    }

    word = buffer.toString();
    newToken.setWord(word);

    if (current == '-') {
      negative = true;
      readChar(false);
    } // end of if ()

    buffer = new StringBuilder(40);

    while ((type = Character.getType(current)) == Character.DECIMAL_DIGIT_NUMBER) {
      hasvalue = true;
      buffer.append(current);
      readChar(true);
    }

    value = buffer.toString();

    if (value.length() > 0) {
      try {
        // For example "\li-360" gives word "li" with value -360. A digit run too long for an int
        // is logged and the token marked invalid, and nextToken then skips it.
        newToken.setValue(Integer.parseInt(value) * (negative ? -1 : 1));
      } catch (Exception e2) {
        context.getLogger().message(-135, new Object[]{word, (negative ? "-" : "") + value, new Long(line), new Long(column), e2.toString()});
        newToken.setValid(false);
      } // end of try-catch

      newToken.setCharCode(newToken.getValue());
    } // end of if ()

    // ..return the current character to the reader...
    if (current != ' ') {
      // A space delimiter belongs to the control word and is consumed; any other character goes
      // back to the reader.
      unreadChar();
    }

    // control words without a parameter get a default value
    if (!hasvalue) {
      // Only parameterless words with these ids get a default of 1, or 6 for the last two; other
      // ids keep no value.
      switch (newToken.getId()) {
        case 118:
        case 119:
        case 120:
        case 123:
        case 124:
        case 126:
        case 127:
        case 145:
        case 146:
        case 147:
        case 148:
        case 149:
        case 150:
        case 151:
        case 152:
        case 153:
        case 154:
        case 155:
        case 156:
        case 157:
        case 158:
        case 159:
        case 160:
        case 227:
        case 332:
        case 338:
        case 343:
        case 673:
        case 732:
        case 733:
        case 747:
        case 749:
        case 775:
        case 776:
        case 795:
        case 804:
        case 805:
        case 806:
        case 837:
        case 976:
        case 977:
        case 1032:
        case 1036:
        case 1037:
        case 1038:
          newToken.setValue(1);
          newToken.setCharCode(1);
          break;
        case 228:
        case 233:
          newToken.setValue(6);
          newToken.setCharCode(6);
          break;
      } // end of switch ()
    } // end of if ()

    // For id 0, the zwj, zwnj, zwbo and zwnbo prefixes get their own ids. The trailing letters are
    // queued as character tokens behind anything already queued: "\zwjab" gives the zwj token,
    // then "a", then "b".
    if (newToken.getId() == 0) {
      String specialWord = "";
      if (word.startsWith("zwj")) {
        specialWord = word.substring("zwj".length());
        newToken.setId(997);
      } else if (word.startsWith("zwnj")) {
        specialWord = word.substring("zwnj".length());
        newToken.setId(996);
      } else if (word.startsWith("zwbo")) {
        specialWord = word.substring("zwbo".length());
        newToken.setId(999);
      } else if (word.startsWith("zwnbo")) {
        specialWord = word.substring("zwnbo".length());
        newToken.setId(998);
      } // end of if-else

      for (int i = 0; i < specialWord.length(); i++) {
        RtfToken nextToken = new RtfToken();
        nextToken.setId(3);
        nextToken.setValue(specialWord.charAt(i));
        nextToken.setCharCode(specialWord.charAt(i));
        nextToken.setText("" + specialWord.charAt(i));
        tokenQueue.push(nextToken);
      } // end of for ()
    } // end of if ()

    return true;
  }


  /**
   * Reads a symbol.
   *
   * @return the token
   */
  private boolean readSymbol(RtfToken newToken) {
    // Always returns true. An unknown symbol is logged and still returned as a token, and "\|"
    // yields a token with no word.
    int value = 0;
    boolean good = true;
    StringBuilder buffer = new StringBuilder();

    switch (current) {
      case '\\':
        newToken.setWord("C");
        newToken.setValue('\\');
        newToken.setCharCode(newToken.getValue());
        break;
      case '{':
        newToken.setWord("C");
        newToken.setValue('{');
        newToken.setCharCode(newToken.getValue());
        break;
      case '}':
        newToken.setWord("C");
        newToken.setValue('}');
        newToken.setCharCode(newToken.getValue());
        break;
      case '*':
        newToken.setWord("Asterisk");
        break;
      case '~':
        newToken.setWord("onlyUnicode");
        newToken.setValue(0xa0); // nonbreaking space
        newToken.setCharCode(newToken.getValue());
        break;
      case '_':
        newToken.setWord("onlyUnicode");
        newToken.setValue(0x2011); // nonbreaking hyphen
        newToken.setCharCode(newToken.getValue());
        break;
      case ';':
        newToken.setWord("C");
        newToken.setValue(';');
        newToken.setCharCode(newToken.getValue());
        break;
      case ':':
        newToken.setWord(":");
        break;
      case '-':
        newToken.setWord("onlyUnicode");
        newToken.setValue(0xe003); // hyphenation hint
        newToken.setCharCode(newToken.getValue());
        break;
      case '|':
        break;
      case '\'':
        // Two hex digits follow, e.g. "\'e9" gives 0xe9 = 233. A non-hex digit throws, and
        // readToken handles it.
        if (readChar(false)) {
          buffer.append(current);
          if (readChar(false)) {
            newToken.setWord("C");
            buffer.append(current);
            newToken.setValue((char) Integer.parseInt(buffer.toString(), 16));
            newToken.setCharCode(newToken.getValue());
          }
        }
        break;
      default:
        context.getLogger().message(-71, new Object[]{new Long(getLine()), new Long(getColumn()), new Long(getOffset()), new Character(current), new Integer((int) current)});
    } // end of switch ()

    return good;
  }

  /**
   * Return absolute file offset, which equals character count,
   * of the the current parser position.
   */
  public long getOffset() {
    return offset;
  }

  /**
   * Returns the current line number.
   *
   * @return the line number
   */
  public long getLine() {
    return line;
  }

  /**
   * Returns the current column number.
   *
   * @return the column number
   */
  public long getColumn() {
    return column;
  }
}
