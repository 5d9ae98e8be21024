/*
 * Jaxen expression tied to a Context through its own AttributeNavigator, which it links back to
 * itself. On construction it walks the parsed expression tree once and records each prefix used on
 * an attribute-axis name step, recording wildcardPrefix in place of "*". AttributeIterator reads
 * this set to decide which synthetic attribute groups to compute.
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

public class UpcastXPath extends BaseXPath
{
  Set<String> prefixes = null;

  /**
   * A UUID generated once per class load, so it cannot coincide with a real namespace prefix.
   */
  public static final String wildcardPrefix = Utility.generateUUID();

  public UpcastXPath(Context context, String xpath) throws JaxenException
  {
    super(xpath, new AttributeNavigator(context));

    ((AttributeNavigator) this.getNavigator()).setXPath(this);

    this.prefixes = this.collectPrefixes(this.getRootExpr());
  }

  /**
   * Works only while the variable context is a SimpleVariableContext; any other type makes the
   * cast fail.
   */
  public void setVariable(String name, Object value)
  {
    ((SimpleVariableContext) this.getVariableContext()).setVariableValue(name, value);
  }

  @SuppressWarnings("unchecked")
  private Set<String> collectPrefixes(Object o)
  {
    Set<String> prefixes;
    if (o instanceof BinaryExpr)
    {
      Set<String> lhsPrefixes = this.collectPrefixes(((BinaryExpr)o).getLHS());
      Set<String> rhsPrefixes = this.collectPrefixes(((BinaryExpr)o).getRHS());

      prefixes = new HashSet<String>();
      prefixes.addAll(lhsPrefixes);
      prefixes.addAll(rhsPrefixes);
    }
    else if (o instanceof Predicated)
    {
      Predicated predicated = (Predicated)o;
      prefixes = new HashSet<String>();

      if (predicated instanceof NameStep)
      {
        NameStep nameStep = (NameStep)predicated;
        if (nameStep.getAxis() == Axis.ATTRIBUTE)
        {
          String prefix = nameStep.getPrefix();
          if (!prefix.equals("*"))
          {
            prefixes.add(prefix);
          }
          else
          {
            prefixes.add(wildcardPrefix);
          }
        }
      }
      else if (predicated instanceof FilterExpr)
      {
        prefixes.addAll(this.collectPrefixes(((FilterExpr)predicated).getExpr()));
      }

      List list = predicated.getPredicates();
      for (int i=0; i<list.size(); i++)
      {
        Predicate predicate = (Predicate)list.get(i);

        prefixes.addAll(this.collectPrefixes(predicate.getExpr()));
      }
    }
    else if (o instanceof FilterExpr)
    {
      prefixes = this.collectPrefixes(((FilterExpr)o).getExpr());
    }
    else if (o instanceof FunctionCallExpr)
    {
      List list = ((FunctionCallExpr)o).getParameters();
      prefixes = new HashSet<String>();
      for (int i=0; i<list.size(); i++)
      {
        prefixes.addAll(this.collectPrefixes(list.get(i)));
      }
    }
    else if (o instanceof LocationPath)
    {
      List list = ((LocationPath)o).getSteps();
      prefixes = new HashSet<String>();
      for (int i=0; i<list.size(); i++)
      {
        prefixes.addAll(this.collectPrefixes(list.get(i)));
      }
    }
    else if (o instanceof PathExpr)
    {
      // A missing location path or filter expression arrives as null, matches no branch, and
      // contributes an empty set.
      prefixes = this.collectPrefixes(((PathExpr)o).getLocationPath());
      prefixes.addAll(this.collectPrefixes(((PathExpr)o).getFilterExpr()));
    }
    else if (o instanceof UnaryExpr)
    {
      prefixes = this.collectPrefixes(((UnaryExpr)o).getExpr());
    }
    else
    {
      // Literals, numbers, variable references and any other node types contribute no prefixes.
      prefixes = new HashSet<String>();
    }
    return prefixes;
  }

  public Set<String> getPrefixes()
  {
    return this.prefixes;
  }
}
