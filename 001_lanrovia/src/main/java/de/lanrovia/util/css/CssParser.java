/*
 * Parses a CSS source in two phases. The constructor eagerly tokenizes the whole input and cuts it
 * into raw token statements; evaluate then turns that list into a style sheet. main runs both
 * phases on each file named on the command line and prints the result.
 */
package de.lanrovia.util.css;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Vector;

import org.w3c.css.sac.InputSource;

public class CssParser {

  private Vector cssStatements = null;

  public CssParser(InputSource is) {

    CssTokenManagerA cstm = new CssTokenManagerA();
    cstm.manage(is);

    CssStatementAnalyzer csa = new CssStatementAnalyzer(cstm);

    cssStatements = new Vector();

    CssStatement cs = null;
    // The token manager and analyzer are local, so after this loop only the statement list
    // remains.
    while ( (cs = csa.analyzeOneStatement()) != null ) {
      cssStatements.add(cs);
    }
    
  }

  public CssStyleSheet evaluate() {
    CssStatementEvaluator cse = new CssStatementEvaluator();
    return cse.evaluateStylesheet(cssStatements);
  }


  public static void main (String[] args) {

    if ( args.length == 0 ) {
      System.out.println("usage: CssParser file1.css [ filex.css ]*"); 
    } else {

      for ( int i = 0; i < args.length; i++ ) {
	
	String f = args[i];

	System.out.println("========================================================================");
	System.out.println(" "+f);
	System.out.println("========================================================================");
        
        InputSource is = new InputSource();
        try {
          is.setByteStream(new FileInputStream(f));          
          is.setEncoding("ISO-8859-1");
        } catch (FileNotFoundException fnfe) {
          fnfe.printStackTrace();
          // A missing file ends the whole run with status -1, so later files are not read.
          System.exit(-1);
        }

      
	CssParser csp = new CssParser(is);
	CssStyleSheet cssStyleSheet = csp.evaluate();
	System.out.println(cssStyleSheet.toString());
      }
      System.exit(0);
    }

  }

}
