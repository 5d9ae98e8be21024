/*
 * Compiles an XPath expression with jaxen over an AttributeNavigator built from a NodeContext.
 * Right after parsing, it walks the expression tree and records which namespace prefixes appear on
 * attribute steps. The navigator gets a reference back to this object once the superclass has
 * parsed the expression. Callers read the recorded set through getPrefixes and can bind variables
 * before evaluation.
 */
package de.lanrovia.upcast.upl.compile;

import de.lanrovia.upcast.upl.util.AttributeNavigator;
import de.lanrovia.util.Utility;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.SimpleVariableContext;
import org.jaxen.expr.BinaryExpr;
import org.jaxen.expr.FilterExpr;
import org.jaxen.expr.FunctionCallExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.NameStep;
import org.jaxen.expr.PathExpr;
import org.jaxen.expr.Predicate;
import org.jaxen.expr.Predicated;
import org.jaxen.expr.UnaryExpr;
import org.jaxen.saxpath.Axis;

/**
 * Subclass of the JAXEN XPath engine which collects the namespace prefixes used on the attribute
 * steps of its expression.
 *
 */
public class NamespacePrefixXPath extends BaseXPath {

  Set<String> prefixes = null;
  /**
   * Generated once per class load and stored in the set in place of the prefix "*", so callers
   * detect a wildcard attribute prefix by comparing against this constant.
   */
  public static final String WILDCARD_PREFIX = Utility.generateUUID();

  public NamespacePrefixXPath(NodeContext context, String xpath) throws JaxenException {
    super(xpath, new AttributeNavigator(context));
    ((AttributeNavigator) getNavigator()).setXPath(this);
    // Prefixes are computed once here; binding variables later does not change them.
    prefixes = collectPrefixes(getRootExpr());
  }

  public void setVariable(String name, Object value) {
    ((SimpleVariableContext) getVariableContext()).setVariableValue(name, value);
  }

  private Set<String> collectPrefixes(Object o) {
    Set<String> ns = new HashSet<String>();

    if (o instanceof BinaryExpr) {
      Set<String> lhs = collectPrefixes(((BinaryExpr) o).getLHS());
      Set<String> rhs = collectPrefixes(((BinaryExpr) o).getRHS());
      ns.addAll(lhs);
      ns.addAll(rhs);
    }
    else if (o instanceof Predicated) {
      Predicated p = (Predicated) o;
      if (p instanceof NameStep) {
        NameStep step = (NameStep) p;
        if (step.getAxis() == Axis.ATTRIBUTE) {
          String prefix = step.getPrefix();
          if (! prefix.equals("*")) {
            ns.add(prefix);
          } else {
            ns.add(WILDCARD_PREFIX);
          }
        }
      }
      if (p instanceof FilterExpr) {
        ns.addAll(collectPrefixes(((FilterExpr) p).getExpr()));
      }
      // Predicates are walked for every Predicated node, whatever its axis, so attribute prefixes
      // inside predicates of element steps are collected too.
      List plist = p.getPredicates();
      for (int i = 0; i < plist.size(); i++) {
        ns.addAll(collectPrefixes(((Predicate) plist.get(i)).getExpr()));
      }
    }
    else if (o instanceof FilterExpr) {
      ns.addAll(collectPrefixes(((FilterExpr) o).getExpr()));
    }
    else if (o instanceof FunctionCallExpr) {
      List plist = ((FunctionCallExpr) o).getParameters();
      for (int i = 0; i < plist.size(); i++) {
        ns.addAll(collectPrefixes(plist.get(i)));
      }
    }
    else if (o instanceof LocationPath) {
      List steps = ((LocationPath) o).getSteps();
      for (int i = 0; i < steps.size(); i++) {
        ns.addAll(collectPrefixes(steps.get(i)));
      }
    }
    else if (o instanceof PathExpr) {
      ns.addAll(collectPrefixes(((PathExpr) o).getLocationPath()));
      // A null filter or location part matches no branch and adds nothing.
      ns.addAll(collectPrefixes(((PathExpr) o).getFilterExpr()));
    }
    else if (o instanceof UnaryExpr) {
      ns.addAll(collectPrefixes(((UnaryExpr) o).getExpr()));
    }

    return ns;
  }

  public Set<String> getPrefixes() {
    return prefixes;
  }
}
