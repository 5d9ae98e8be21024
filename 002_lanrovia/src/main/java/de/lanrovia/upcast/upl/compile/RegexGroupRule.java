/*
 * Holds one rule for a regular-expression match group: start and end positions, a numeric action
 * code with an optional parameter, a priority, collected text, and start and end DOM nodes that
 * callers attach later through the setters. parseAction turns a textual command such as
 * "group(name)" or "delete()" into the action code. The first constructor runs parseAction
 * whenever a command string is given. The text can grow through appendText and the end can move
 * through setEnd, so a rule may be extended after creation.
 */
package de.lanrovia.upcast.upl.compile;

import java.util.StringTokenizer;

import de.lanrovia.upcast.upl.ast.UPLExecutionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Describes the action that is applied to one match group of a regular expression.
 */
public class RegexGroupRule {

  private int start;
  private int end;
  private int action = 1;
  private String actionParam = null;
  private int priority = 0;
  private String text = "";
  private int mode = 0;
  private Node startNode = null;
  private Node endNode = null;

  private Element parentElement = null;

  /**
   * The action argument is kept only when actionParam is null. Otherwise parseAction reads
   * actionParam as the full command and replaces both fields; for example, "group( h1 )" yields
   * action 3 and parameter "h1".
   */
  public RegexGroupRule(int start, int end, int action, String actionParam, int priority, String text)
          throws UPLExecutionException {
    this.start = start;
    this.end = end;
    this.action = action;
    this.actionParam = actionParam;
    this.priority = priority;
    this.text = text;
    if (actionParam != null) {
      parseAction(this, actionParam);
    }
  }

  /**
   * Takes the action code as given and parses nothing, so no UPLExecutionException can arise here.
   */
  public RegexGroupRule(int start, int end, int action, int priority, String text) {
    this.start = start;
    this.end = end;
    this.action = action;
    this.actionParam = null;
    this.priority = priority;
    this.text = text;
  }

  /**
   * Parses an action command such as "group(param)" and stores the resulting action code and its
   * parameter in the given rule.
   */
  public static RegexGroupRule parseAction(final RegexGroupRule rule, final String command) throws UPLExecutionException {

    // Both parentheses act as delimiters, so "group(name)" splits into "group" and "name". A
    // missing parameter, as in "group()", makes nextToken throw NoSuchElementException.
    StringTokenizer tokens = new StringTokenizer(command, "()");
    try {
      String actionToken = tokens.nextToken().trim();

      // group-shallow(param) or group(param)
      if (actionToken.equalsIgnoreCase("group-shallow") || actionToken.equalsIgnoreCase("group")) {
        rule.action = 3;
        rule.actionParam = tokens.nextToken().trim();

        // group-deep(param)
      } else if (actionToken.equalsIgnoreCase("group-deep")) {
        rule.action = 4;
        rule.actionParam = tokens.nextToken().trim();

        // delete() or delete-shallow()
      } else if (actionToken.equalsIgnoreCase("delete") || actionToken.equalsIgnoreCase("delete-shallow")) {
        rule.action = 2;
        rule.actionParam = null;

        // delete-deep()
      } else if (actionToken.equalsIgnoreCase("delete-deep")) {
        rule.action = 5;
        rule.actionParam = null;

        // ignore()
      } else if (actionToken.equalsIgnoreCase("ignore")) {
        rule.action = 1;
        rule.actionParam = null;

        // replace-shallow(param)
      } else if (actionToken.equalsIgnoreCase("replace-shallow")) {
        rule.action = 6;
        // Switching the delimiter set to "(" alone returns everything up to the next "(", closing
        // parentheses included. For "replace-shallow( a)b )" the token is " a)b )", and cutting at
        // the last ")" leaves " a)b ", untrimmed. A token with no ")" makes substring throw.
        rule.actionParam = tokens.nextToken("(");
        rule.actionParam = rule.actionParam.substring(0, rule.actionParam.lastIndexOf(")"));

        // replace-deep(param)
      } else if (actionToken.equalsIgnoreCase("replace-deep")) {
        rule.action = 7;
        rule.actionParam = tokens.nextToken("(");
        rule.actionParam = rule.actionParam.substring(0, rule.actionParam.lastIndexOf(")"));

        // replace-custom-shallow(param)
      } else if (actionToken.equalsIgnoreCase("replace-custom-shallow")) {
        rule.action = 8;
        rule.actionParam = tokens.nextToken("(");
        rule.actionParam = rule.actionParam.substring(0, rule.actionParam.lastIndexOf(")"));

        // replace-custom-deep(param)
      } else if (actionToken.equalsIgnoreCase("replace-custom-deep")) {
        rule.action = 9;
        rule.actionParam = tokens.nextToken("(");
        rule.actionParam = rule.actionParam.substring(0, rule.actionParam.lastIndexOf(")"));

        // pull-text(optional param)
      } else if (actionToken.equalsIgnoreCase("pull-text")) {
        rule.action = 100;
        try {
          // The parameter is optional: for "pull-text()" nextToken throws, the inner catch sets
          // null, and parsing still succeeds.
          rule.actionParam = tokens.nextToken().trim();
        } catch (Exception e) {
          rule.actionParam = null;
        }

        // push-text(optional param)
      } else if (actionToken.equalsIgnoreCase("push-text")) {
        rule.action = 101;
        try {
          rule.actionParam = tokens.nextToken().trim();
        } catch (Exception e) {
          rule.actionParam = null;
        }

        // markup-text-inside(optional param)
      } else if (actionToken.equalsIgnoreCase("markup-text-inside")) {
        rule.action = 103;
        try {
          rule.actionParam = tokens.nextToken().trim();
        } catch (Exception e) {
          rule.actionParam = null;
        }

        // markup-text-outside(optional param)
      } else if (actionToken.equalsIgnoreCase("markup-text-outside")) {
        rule.action = 102;
        try {
          rule.actionParam = tokens.nextToken().trim();
        } catch (Exception e) {
          rule.actionParam = null;
        }

        // delete-text-inside(optional param)
      } else if (actionToken.equalsIgnoreCase("delete-text-inside")) {
        rule.action = 104;
        try {
          rule.actionParam = tokens.nextToken().trim();
        } catch (Exception e) {
          rule.actionParam = null;
        }

        // delete-text-outside(optional param)
      } else if (actionToken.equalsIgnoreCase("delete-text-outside")) {
        rule.action = 105;
        try {
          rule.actionParam = tokens.nextToken().trim();
        } catch (Exception e) {
          rule.actionParam = null;
        }

      } else {
        // The catch just below catches this exception, so callers giving an unknown command
        // receive the second message rather than this one.
        throw new UPLExecutionException("do not understand regex action command '" + command + "', ignoring group");
      }

    } catch (Exception e) {
      // Every failure ends here, whether from an unknown command or a missing required parameter.
      // The rule may already carry a new action code when this is thrown: "group()" sets action 3
      // before nextToken fails.
      throw new UPLExecutionException("do not understand regex action command '" + command + "', check syntax and required parameters: ignoring group (as if \"ignore()\" was specified)");
    }

    // Returns the same rule it was given, now modified.
    return rule;
  }

  public final String getActionParam() {
    return actionParam;
  }

  public final int getAction() {
    return action;
  }

  public final int getEnd() {
    return end;
  }

  public final int getStart() {
    return start;
  }

  public final Node getEndNode() {
    return endNode;
  }

  public final void setEndNode(Node endNode) {
    this.endNode = endNode;
  }

  public final Node getStartNode() {
    return startNode;
  }

  public final void setStartNode(Node startNode) {
    this.startNode = startNode;
  }

  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append("(");

    // Only codes 1, 2 and 3 get a label; any other code, such as 100 for pull-text, adds nothing,
    // so the output starts with "(,".
    switch (getAction()) {

      case 1:
        result.append("none");
        break;
      case 2:
        result.append("delete");
        break;
      case 3:
        result.append("group");
        break;
    }

    result.append(",");
    // A null parameter prints as "null" through StringBuffer.append.
    result.append(getActionParam());
    result.append(",");
    result.append(getStart());
    result.append("..");
    result.append(getEnd());
    result.append(";<");
    // Nodes print by node value. For element nodes getNodeValue is null by the DOM standard, so
    // they print as "null", while a missing node prints "#null#".
    result.append(getStartNode() != null ? getStartNode().getNodeValue() : "#null#");
    result.append(">..<");
    result.append(getEndNode() != null ? getEndNode().getNodeValue() : "#null#");
    result.append(">");
    result.append(")");

    return result.toString();
  }

  /**
   * Only the end can move after construction; the start stays fixed.
   */
  public final void setEnd(int i) {
    end = i;
  }

  public final String getText() {
    return text;
  }

  /**
   * Repeated calls accumulate text in call order; a null suffix appends "null".
   */
  public final void appendText(String suffix) {
    this.text = this.text + suffix;
  }

}
