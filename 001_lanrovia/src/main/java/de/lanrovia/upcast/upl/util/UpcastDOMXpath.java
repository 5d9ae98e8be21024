/*
 * Compiles an XPath expression with Jaxen over the program's own document model, using an
 * UpcastNavigator built from a Context. At construction it walks the parsed expression tree once
 * and records the namespace prefixes named on attribute steps; getUsedNamespacePrefixes returns
 * that set. setVariable binds XPath variables in the variable context that later evaluation
 * through the inherited Jaxen methods reads.
 */
package de.lanrovia.upcast.upl.util;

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

@SuppressWarnings({"serial"})
public class UpcastDOMXpath extends BaseXPath {
    // Filled once in the constructor from the root expression; this class does not change it
    // afterwards.
    Set<String> usedAttributeNamespacePrefixes = null;

    // Generated once when the class is loaded. It is added to the prefix set whenever an attribute
    // step uses the wildcard prefix "*".
    public static final String kUncertainNamespacePrefix = Utility.generateUUID();

    public UpcastDOMXpath(Context context, String xpath) throws JaxenException {
        // The navigator receives a back-reference to this XPath right after super returns, before
        // the prefix walk runs.
        super(xpath, new UpcastNavigator(context));
        ((UpcastNavigator)this.getNavigator()).setXPath(this);
        usedAttributeNamespacePrefixes = collectUsedAttributeNamespacePrefixes(this.getRootExpr());
    }

    // Assumes the variable context is a SimpleVariableContext; any other kind of context on this
    // XPath would cause a ClassCastException.
    public void setVariable(String name, Object value) {
        ((SimpleVariableContext)(this.getVariableContext())).setVariableValue(name, value);
    }

    // Recurses through the Jaxen expression kinds that can contain attribute steps. Any other
    // node, including a null child, matches no branch and contributes an empty set. For example,
    // "@a:x and @b:y" is a BinaryExpr whose two location paths yield {"a", "b"}.
    private Set<String> collectUsedAttributeNamespacePrefixes(Object node) {
        Set<String> result   = new HashSet<String>();
        Object    elem     = null;
        
        if (node instanceof BinaryExpr) {
            Set<String> lhs = collectUsedAttributeNamespacePrefixes(((BinaryExpr)node).getLHS());
            Set<String> rhs = collectUsedAttributeNamespacePrefixes(((BinaryExpr)node).getRHS());
            result.addAll(lhs);
            result.addAll(rhs);
        }
        else if (node instanceof Predicated) {
            Predicated predicated = (Predicated)node;
            // A NameStep is checked for its own prefix here and then, like every Predicated node,
            // has its predicates walked below.
            if (predicated instanceof NameStep) {
                NameStep localPathStep = (NameStep)predicated;
                if (localPathStep.getAxis() == Axis.ATTRIBUTE) {
                    String usedPrefix = localPathStep.getPrefix();
                    if (! usedPrefix.equals("*")) {
                        result.add(usedPrefix);
                    }
                    else {
                        result.add(UpcastDOMXpath.kUncertainNamespacePrefix);
                    }
                }
            }
            // A FilterExpr that carries predicates has its inner expression walked here and its
            // predicates walked below.
            if (predicated instanceof FilterExpr) {
                result.addAll(collectUsedAttributeNamespacePrefixes(((FilterExpr)predicated).getExpr()));
            }
            List<?> predicates = predicated.getPredicates();
            for (int i = 0; i < predicates.size(); i++) {
                result.addAll(collectUsedAttributeNamespacePrefixes(((Predicate)predicates.get(i)).getExpr()));
            }
        }
        else if (node instanceof FilterExpr) {
            FilterExpr filterExpr = (FilterExpr)node;
            result.addAll(collectUsedAttributeNamespacePrefixes(filterExpr.getExpr()));
        }
        else if (node instanceof FunctionCallExpr) {
            FunctionCallExpr functionCallExpr = (FunctionCallExpr)node;
            List<?> parameters = functionCallExpr.getParameters();
            for (int i = 0; i < parameters.size(); i++) {
                result.addAll(collectUsedAttributeNamespacePrefixes(parameters.get(i)));
            }
        }
        else if (node instanceof LocationPath) {
            LocationPath locationPath = (LocationPath)node;
            List<?> locationSteps = locationPath.getSteps();
            for (int i = 0; i < locationSteps.size(); i++) {
                elem = locationSteps.get(i);
                result.addAll(collectUsedAttributeNamespacePrefixes(elem));
            }
        }
        else if (node instanceof PathExpr) {
            PathExpr pathExpr = (PathExpr)node;
            // Both halves of a path expression are walked; a missing half adds nothing.
            result.addAll(collectUsedAttributeNamespacePrefixes(pathExpr.getLocationPath()));
            result.addAll(collectUsedAttributeNamespacePrefixes(pathExpr.getFilterExpr()));
        }
        else if (node instanceof UnaryExpr) {
            result.addAll(collectUsedAttributeNamespacePrefixes(((UnaryExpr)node).getExpr()));
        }

        return result;
    }

    public Set<String> getUsedNamespacePrefixes() {
        // Holds only prefixes found on attribute-axis steps, plus the wildcard marker, and is
        // returned as the field's own set rather than a copy.
        return usedAttributeNamespacePrefixes;
    }

}
