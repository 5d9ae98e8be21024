package de.lanrovia.util.css;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.css.sac.InputSource;

/**
 * This class manages the css tokens: it creates a vector of token
 * and provides a method to get iteratively the token.
 *
 */

public class CssTokenManagerA extends CssTokenManager {
  /**
   * Filled once by manage; nextToken then walks it through tokenVectorIterator.
   */
  private Vector   tokenVector         = null;
  private Iterator tokenVectorIterator = null;

  private CssTokenizer cssTokenizer    = null;
  private CssToken     cssToken        = null;
  /**
   * Holds the first non-S token read while skipping a run of S tokens; the following call hands it
   * out.
   */
  private CssToken     cssLookaheadToken = null;

  /**
   * Comments reported since the last token; they are attached to the next token returned, then
   * reset to null.
   */
  private Vector   comments   = null;
  private Vector   lookaheadComments = null;


  /**
   * Generates and stores the vector with the token.
   *
   * @param source source to pass the css input to the CssTokenizer.
   */
  public void manage(InputSource source) {
    Reader reader = null;

    // A character stream is used before a byte stream. A byte stream needs an explicit encoding,
    // and every other case ends the process with status -1.
    if (source.getCharacterStream() != null) {                           // ***** character stream
      reader = source.getCharacterStream();
    } else if (source.getByteStream() != null) {                         // ***** byte stream
      // *****  check encoding
      InputStream inputStream = source.getByteStream();

      if (source.getEncoding() != null) {                                // ***** encoding
        try {
          reader = new InputStreamReader(inputStream, source.getEncoding());
        } catch (UnsupportedEncodingException use) {
          throw new IllegalArgumentException("unsupported encoding: " + source.getEncoding(), use);
        }

      } else {
        System.out.println("setSource - sniffing not implemented");        // ***** for encoding sniffing
        System.exit(-1);
      }

    } else if (source.getURI() != null) {                                // ***** URI
      System.out.println("setSource - URI not implemented");
      System.exit(-1);
    } else {                                                             // ***** unknown source
      System.out.println("setSource - unknown source: not implemented");
      System.exit(-1);
    }
    
    // BufferedReader always supports mark, so the tokenizer always gets a reader that does.
    if(!reader.markSupported()) {
      reader = new BufferedReader(reader);
    }


    cssTokenizer = new CssTokenizer(reader);          // ***** create and use CssTokenizer for creating the token
    cssTokenizer.cssTokenManager = this;
    // Must exist before the loop, because nextTokenFromInput adds an IO_ERROR token to it
    // directly.
    tokenVector = new Vector();

    while (nextTokenFromInput().getKind() != CssToken.EOF) {
      tokenVector.add(cssToken);
    }


    // The loop stops before storing EOF, so it is added here; the vector always ends with exactly
    // one EOF.
    tokenVector.add(cssToken);                   // EOF token


    tokenVectorIterator = tokenVector.iterator();
  }


  /**
   * Reads the next token; a run of CssToken.S tokens is merged into the first one,
   * collecting the comments of the whole run.
   */
  private CssToken nextTokenFromInput() {
    try {

      if (cssLookaheadToken == null) {
        cssToken = cssTokenizer.yylex();

        if (cssToken.getKind() == CssToken.S) {
          Vector vector = new Vector();

          // Each further S token is read into cssLookaheadToken and dropped; only the comments
          // gathered along the run are kept, on the first S token.
          do {
            if (comments != null) {
              vector.add(comments);
              comments = null;
            }

          } while ((cssLookaheadToken = cssTokenizer.yylex()).getKind() == CssToken.S);

          // Comments reported while reading the first non-S token stay in comments and go to that
          // token on the next call.
          cssToken.setCommentsVector(vector);
        } else {
          cssToken.setComments(comments);
          comments = null;
        }


      } else {
        cssToken                = cssLookaheadToken;
        cssLookaheadToken       = null;
        cssToken.setComments(comments);
        comments = null;
      }


    } catch (IOException ioException) {
      // A read failure puts IO_ERROR into the vector and returns EOF, which ends the loop in
      // manage.
      cssToken = new CssToken(CssToken.IO_ERROR, null);
      tokenVector.add(cssToken);
      cssToken = new CssToken(CssToken.EOF, null);
    }


    return cssToken;
  }


  /**
   * stores the comments found in CssTokenizer
   * to pass them to the respective token
   *
   * @param comment
   */
  protected void setComment(String comment) {
    if (comments == null) {
      comments = new Vector();
    }

    comments.add(comment);

  }



  /**
   * Returns the next token of the tokenVector or null.
   *
   * @return CssToken or null
   */
  public CssToken nextToken() {
    // Returns null once the EOF token has been handed out.
    if (tokenVectorIterator.hasNext()) {
      return (CssToken)tokenVectorIterator.next();
    } else {
      return null;
    }
  }


  /**
   * Returns all token as a string
   *
   * @return String containing all token
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();

    CssToken cssToken = null;

    Enumeration enumeration  = tokenVector.elements();

    while (enumeration.hasMoreElements()) {
      cssToken = (CssToken)enumeration.nextElement();

      sb.append("\n"+cssToken.toString());
    }

    return sb.toString();
  }


  /**
   * Reads a fixed test file as ISO-8859-1 and prints all tokens.
   */
  public static void main(String[] args) {
    System.out.println("Start");

    String filename = "/home/user/projects/css/eclipse/workspace/modularCss/test-0001.css";

    CssTokenManagerA cssTokenManager = new CssTokenManagerA();

    InputSource inputSource = new InputSource();
    try {
      inputSource.setByteStream(new FileInputStream(filename));
      inputSource.setEncoding("ISO-8859-1");
    } catch (FileNotFoundException fnfe) {
      fnfe.printStackTrace();
      System.exit(-1);
    }


    cssTokenManager.manage(inputSource);


    System.out.println("\n"+cssTokenManager.toString());
    System.out.println("\nEnd");

    System.exit(0);
  }

}
