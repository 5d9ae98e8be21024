package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.TypeConverter;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLColor;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/** Class FunctionDef
 *
 */
public class FunctionDef extends Definition
{

  /**
   * Used for positions in error messages and for the namespace manager when casting Java results.
   */
  protected UPLSymbol nameSymbol = null;
  protected QualifiedName qualifiedName = null;
  protected String signaturedName = null;
  protected Statements body = null;
  protected String className = null;
  protected int numberOfParams = 0;
  protected int[] paramTypesExpected = null;
  protected QualifiedName[] qualifiedParamNames = null;
  protected String signature = null;
  protected Arguments arguments = null;
  /**
   * Type code of the declared result: 0 is Void and 2 accepts any value.
   */
  private int returnType = UPLValue.kTYPE_UNKNOWN;
  /**
   * Only set through setCallingSymbol. The Java-method error paths use it without a null check.
   */
  private UPLSymbol callingSymbol = null;

  /** Constructor */
  public FunctionDef(UPLSymbol startSymbol,
                     UPLSymbol nameSymbol,
                     QualifiedName name,
                     int returnType,
                     Vector params)
  {
    super(startSymbol);
    this.returnType = returnType;
    this.nameSymbol = nameSymbol;
    this.qualifiedName = name;
    this.body = null;
    // params alternates name and type: element 2k is the QualifiedName and 2k+1 its Integer type
    // code. An odd size makes the loop read past the end.
    this.numberOfParams = params.size() / 2;
    this.paramTypesExpected = new int[this.numberOfParams];
    this.qualifiedParamNames = new QualifiedName[this.numberOfParams];
    this.signature = "";
    for (int i = 0; i < params.size(); i += 2)
    {
      this.paramTypesExpected[i / 2] = ((Integer)params.elementAt(i + 1)).intValue();
      this.qualifiedParamNames[i / 2] = (QualifiedName)(params.elementAt(i));
      if (i > 0) this.signature += "_";
      this.signature += UPLValue.getTypeName(this.paramTypesExpected[i / 2]);
    }
    // Parameter type names are joined by underscores and appended to the expanded name, e.g. two
    // parameters give name_T1_T2.
    this.signaturedName = qualifiedName.getExpandedName() + "_" + this.signature;
  }

  /** Sets the Statements object representing the body of this function
   */
  public void setBody(Statements body)
  {
    this.body = body;
  }

  /** Sets the name of the java class that contains the body of this function's implementation
   */
  public void setClassName(String className)
  {
    this.className = className;
  }

  /** Returns the functions name
   */
  public String getName()
  {
    return this.qualifiedName.getExpandedName();
  }

  /** Remember passed arguments, later on evaluate them
   */
  public void setArguments(Arguments args)
  {
    this.arguments = args;
  }

  /** (non-Javadoc)
   * @see de.lanrovia.upcast.upl.prg.Prg#eval(de.lanrovia.upcast.upl.util.Context)
   */
  public UPLValue eval(Context context) throws UPLEvalException
  {
    UPLValue result = null;
    // Call the body of this function
    if (this.body != null)
    {
      // ... now execute this function's statements ...
      context.pushExpectedReturnValue(this.returnType);
      result = this.body.eval(context);
      // Check actual type of result, if specified in function call
      if (this.returnType == UPLValue.kTYPE_VOID && result.isReturnValue() == true)
      {
        // Reached only for Void functions whose body ended in an explicit return. A Void type
        // result is let through.
        if (result.getType() != UPLValue.kTYPE_VOID)
        {
          if (callingSymbol != null)
          {
            throw new UPLEvalException(this.callingSymbol.getPosition() + ":" + 
                                       " function '" + this.nameSymbol.getName() + "'" +
                                       " defined at " + this.nameSymbol.getPosition() + " and declared as 'Void'" +
                                       " must not return a value." +
                                       " It is however returning a value of type" +
                                       " '" + result.getTypeName() + "'" +
                                       " instead (value:" + result.getAsUPL() + ").");
          }
          else
          {
            throw new UPLEvalException("function '" + this.nameSymbol.getName() + "'" +
                                       " defined at " + this.nameSymbol.getPosition() + " and declared as 'Void'" +
                                       " must not return a value." +
                                       " It is however returning a value of type" +
                                       " '" + result.getTypeName() + "'" +
                                       " instead (value:" + result.getAsUPL() + ").");
          }
        }
      }
      // After this every UPL-bodied call yields a value flagged as a return. Void functions and
      // functions without a return statement get a UPLVoid.
      if (result.isReturnValue() == false || this.returnType == UPLValue.kTYPE_VOID)
      {
        // EITHER a function without explicit return statement will be regarded as
        // a void function OR the function returns no return value
        result = new UPLVoid("function did not return a value");
        result.setReturnValue(true);
      }
      context.popExpectedReturnValue();
    }
    else
    {
      // Execute Java code; type Value accepts every result type
      result = callJavaMethod();
      // The Java-backed path checks the exact type code, unlike the distance check inside
      // callJavaMethod.
      if (this.returnType != UPLValue.kTYPE_VALUE && this.returnType != result.getType())
      {
        throw new UPLEvalException(this.callingSymbol.getPosition() + ":" + 
                                   " Expected type" +
                                   " '" + UPLValue.getTypeName(this.returnType) + "'" +
                                   " for value returned by function defined at " + this.nameSymbol.getPosition() +
                                   "." +
                                   " Got type" +
                                   " '" + result.getTypeName() + "'" +
                                   " instead (value:" + result.getAsUPL() + ").");
      }
    }
    return result;
  }

  /**
   * Cares for internal evaluation of a method.
   */
  protected UPLValue evalInternal(Context context) throws UPLEvalException
  {
    // Unlike eval, this path skips the return-stack push and all result type checks.
    UPLValue result = null;
    // Call the body of this function
    if (this.body != null)
    {
      result = this.body.eval(context);
    }
    else
    {
      result = callJavaMethod();
    }
    return result;
  }

  /**
   * Calls a java method
   * @throws UPLEvalException In case anything goes wrong
   */
  public UPLValue callJavaMethod() throws UPLEvalException
  {
    UPLValue result = null;
    // Execute Java code
    Class javaClass = null;
    Method javaMethod = null;
    // First, retrieve java class ...
    try
    {
      // Bodiless functions need setClassName beforehand.
      javaClass = Class.forName(this.className);
    }
    catch (ClassNotFoundException cnfex)
    {
      throw new UPLEvalException(this.nameSymbol.getPosition() + ": Java class '" + this.className + "' not found.");
    }
    // Then retrieve matching java method
    try
    {
      javaMethod = this.findBestMatchingJavaMethod(javaClass, this.qualifiedName.getLocalName(), this.getParamClassesExpected());
    }
    catch (SecurityException se)
    {
      throw new UPLEvalException(this.nameSymbol.getPosition() + ": SecurityException occured while " +
                                 "loading method '" + this.qualifiedName.getLocalName() + "' " +
                                 "from Java class '" + this.className + "'.");
    }
    catch (NoSuchMethodException nsf)
    {
      throw new UPLEvalException(this.nameSymbol.getPosition() + ": No such method '" + this.qualifiedName.getLocalName() + "' " +
                                 "with Signature '" + this.getSignature() + "' " +
                                 "in Java class '" + this.className + "' found.");
    }
    // Verify that the method is static
    if (Modifier.isStatic(javaMethod.getModifiers()) == false)
    {
      throw new UPLEvalException(this.nameSymbol.getPosition() + ": Method '" + this.qualifiedName.getLocalName() + "' " +
                                 "with Signature '" + this.getSignature() + "' " +
                                 "in Java class '" + this.className + "' is not static.");
    }
    // Prepare call parameters
    // First, get arguments
    // Second, convert them to appropriate Java types
    // Now call the method
    Object[] callParams = new Object[this.arguments.getArgumentCount()];
    // Only static methods get here, because invoke passes null as the target. Argument i is
    // coerced to parameter i, so the argument count must equal the chosen method's parameter
    // count.
    for (int i = 0; i < this.arguments.getArgumentCount(); i++)
    {
      callParams[i] = TypeConverter.coerce(this.arguments.getArgumentValue(i), javaMethod.getParameterTypes()[i]);
    }
    Object javaResult = null;
    try
    {
      // A non-Void declaration requires a non-null Java result. A Void declaration requires null.
      javaResult = javaMethod.invoke(null, callParams);
      // NOTE: A result may be null if Java code states: return; or falls-off-the-end
      if (this.returnType != UPLValue.kTYPE_VOID)
      {
        // Function is declared to return a result
        // Convert or abort!
        if (javaResult == null)
        {
          throw new UPLEvalException(this.callingSymbol.getPosition() + ": Java method defined at " + this.nameSymbol.getPosition() + " did not return a result.");
        }
        else
        {
          // The actual return type of the java method should be compliant to the return value
          // of the calling UPL function.
          result = TypeConverter.convertJavaTypeToUPLType(javaResult);
          // A distance of 0 or more means compatible. The value is then cast to the declared type
          // so callers see that type and not the converted one.
          if (UPLValue.getInstanceofDistance(result, getReturnType()) >= 0)
          {
            // Actual type of returned object is compliant to expected type
            // If the conversion succeeded and the compatibility test was OK, create a new result value
            // with the expected type!
            result = result.castAs(getReturnType(),getNameSymbol().getNamespaceManager().toUpcastNamespaceContext());
            result.setReturnValue(true);
          }
          else
          {
            throw new UPLEvalException(this.callingSymbol.getPosition() + ": " +
                "actual returned value type (" + javaResult.getClass().getCanonicalName() + ") is not compatible with " +
                "declared return type (" + UPLValue.getTypeName(getReturnType()) + ") of " +
                "method defined at " + nameSymbol.getPosition());
          }
        }
      }
      else
      {
        // ...called 'void' ?
        if (javaResult != null)
        {
          throw new UPLEvalException(this.callingSymbol.getPosition() + ": Java method defined at " + this.nameSymbol.getPosition() + " returns a result but is declared as void.");
        }
        result = new UPLVoid("Void functions return no value.");
        result.setReturnValue(true);
      }
    }
    catch (UPLEvalException uplex)
    {
      // Rethrown as is, so the generic Exception handler below does not wrap it again.
      throw uplex;
    }
    catch (IllegalArgumentException ill)
    {
      throw new UPLEvalException(this.callingSymbol.getPosition() + ": Java method defined at " + this.nameSymbol.getPosition() + ": throws IllegalArgumentException: " + ill.getCause());
    }
    catch (IllegalAccessException illa)
    {
      throw new UPLEvalException(this.callingSymbol.getPosition() + ": Java method defined at " + this.nameSymbol.getPosition() + ": throws IllegalAccessException: " + illa.getCause());
    }
    catch (InvocationTargetException ite)
    {
      // Reports the exception thrown by the Java method itself, not the reflection wrapper.
      throw new UPLEvalException(this.callingSymbol.getPosition() + ": Java method defined at " + this.nameSymbol.getPosition() + ": throws InvocationTargetException: " + ite.getTargetException());
    }
    catch (Exception e)
    {
      throw new UPLEvalException(this.callingSymbol.getPosition() + ": Java method defined at " + this.nameSymbol.getPosition() + ": throws " + e.toString());
    }
    return result;
  }

  /** Returns a string that represents this object but contains debug information
   *  or may contain a programmatically relevant result.
   */
  public String getDebugString()
  {
    String result = null;
    result = "\nFUNCTIONDEF(";
    // Add function name, if any
    if (this.qualifiedName != null)
    {
      result += "name:'" + this.qualifiedName.getExpandedName() + "'";
    }
    // Add number of parameters
    result += "/param#:" + this.getNumberOfParams();
    // Add signature
    result += "/signature:" + this.signature;
    // Add list of parameter names, if any
    if (this.qualifiedParamNames != null)
    {
      result += "/paramNames:" + this.getParamNamesAsAtring();
    }
    // Add body, if any
    if (this.body != null)
    {
      result += "/body:" + this.body.getDebugString();
    }
    result += ")";
    return result;
  }

  /** Compares how well the passed arguments fit this function's formal parameter types.
   */
  public int matchRating(Arguments args)
  {
    // Sums per-parameter ratings and gives -1 as soon as one parameter is incompatible, e.g.
    // ratings 0 and 2 give 2. args must hold at least as many values as there are parameters.
    int result = 0;
    int current = 0;
    for (int i = 0; i < this.paramTypesExpected.length; i++)
    {
      current = UPLValue.matchRating(this.paramTypesExpected[i], args.getArgumentValue(i).getType());
      if (current == -1)
      {
        result = -1;
        break;
      }
      else
      {
        result += current;
      }
    }
    return result;
  }

  /** Returns the type of the value returned by invoking this functon.
   */
  public int getReturnType()
  {
    return this.returnType;
  }

  /** Returns the number of this function's formal parameters.
   */
  public int getNumberOfParams()
  {
    return this.numberOfParams;
  }

  /** Returns the types of this function's formal parameters.
   */
  public int[] getParamTypesExpected()
  {
    return this.paramTypesExpected;
  }

  /** Returns the UPL types of this function's formal parameters as a vector of Java classes.
   */
  public Class[] getParamClassesExpected()
  {
    // Type codes outside 2 to 9 leave a null entry, which then matches no Java parameter class.
    Class[] result = null;
    // Setup class objects reflecting (some of ..) the UPL parameter types
    if (this.paramTypesExpected.length == 0)
    {
      result = new Class[0];
    }
    else
    {
      result = new Class[this.paramTypesExpected.length];
    }
    for (int i = 0; i < this.paramTypesExpected.length; i++)
    {
      // UPL type codes mapped to their value classes
      switch (this.paramTypesExpected[i])
      {
        case UPLValue.kTYPE_VALUE:
          result[i] = UPLValue.class;
          break;
        case UPLValue.kTYPE_NULL:
          result[i] = UPLNull.class;
          break;
        case UPLValue.kTYPE_ID:
          result[i] = UPLId.class;
          break;
        case UPLValue.kTYPE_STRING:
          result[i] = UPLString.class;
          break;
        case UPLValue.kTYPE_NUMERIC:
          result[i] = UPLNumeric.class;
          break;
        case UPLValue.kTYPE_BOOL:
          result[i] = UPLBool.class;
          break;
        case UPLValue.kTYPE_COLOR:
          result[i] = UPLColor.class;
          break;
        case UPLValue.kTYPE_LIST:
          result[i] = UPLList.class;
          break;
      }
    }
    return result;
  }

  /** Returns the names of this function's formal parameters.
   */
  public QualifiedName[] getParamNames()
  {
    return this.qualifiedParamNames;
  }

  /** Return the UPLSymbol this function's name resides in.
   */
  public UPLSymbol getNameSymbol()
  {
    return this.nameSymbol;
  }

  /** Returns the parameter-based signatured name of this function.
   */
  public String getSignaturedName()
  {
    return this.signaturedName;
  }

  /** Returns the function's signature.
   */
  public String getSignature()
  {
    return this.signature;
  }

  /**
   * Renders the list of parameter names as a space separated string
   */
  public String getParamNamesAsAtring()
  {
    // Example: names a and b render as 'a' 'b'.
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < this.qualifiedParamNames.length; i++)
    {
      if (i > 0)
      {
        b.append(" ");
      }
      b.append("'" + this.qualifiedParamNames[i] + "'");
    }
    return b.toString();
  }

  /** Sets the reference to the symbol to reference in case of an error.
   *  Should be passed the symbol of the function call
   */
  public void setCallingSymbol(UPLSymbol cs)
  {
    this.callingSymbol = cs;
  }

  /** (non-Javadoc)
   * @see java.lang.Object#toString()
  */
  @Override
  public String toString()
  {
    return "FunctionDef:" + this.qualifiedName.getExpandedName();
  }

  /** Searches a Java class for a method with the name method and closest matching parameter list
   */
  private Method findBestMatchingJavaMethod(Class javaClass, String methodName, Class[] candidateParams) throws NoSuchMethodException
  {
    Method result = null;
    // Only methods declared in this class itself are considered; inherited ones are not.
    Method[] candidateMethods = javaClass.getDeclaredMethods();
    int[] candidatePoints = new int[candidateMethods.length];
    for (int i = 0; i < candidateMethods.length; i++)
    {
      result = candidateMethods[i];
      Class[] candidateParamTypes = result.getParameterTypes();
      candidatePoints[i] = -1;
      // The method MUST have THE SAME name
      if (result.getName().equals(methodName) == false)
      {
        candidatePoints[i] = -1;
      }
      else if (candidateParamTypes.length != candidateParams.length)
      {
        candidatePoints[i] = -1;
      }
      else
      {
        // Same name, same number of parameters, but might differ by type
        // check parameter types now
        // Candidates with the smallest number of "points" are preferred, which means that
        // the method signature differs only by the types of the parameters,
        // but not by the names of the classes although they should be compliant
        // (assignable from, coercible). See below.
        candidatePoints[i] = 0;
        // Exact class match adds 0, an assignable class adds 1, and a coercible class adds the
        // parameter count. Example with two parameters: one assignable and one coercible gives 1 +
        // 2 = 3, beating two coercions at 4.
        for (int p = 0; p < candidateParamTypes.length; p++)
        {
          Class formalParamClass = candidateParamTypes[p];
          Class actualParamClass = candidateParams[p];
          if (formalParamClass.equals(actualParamClass) == true)
          {
            // The method signature contains the same parameter classes/types,
            // so this scores the lowest value
            candidatePoints[i] += 0;
          }
          else if (actualParamClass != null && formalParamClass.isAssignableFrom(actualParamClass) == true)
          {
            // The classes differ, but the actual param class is instanceof of the formal parameter class
            candidatePoints[i] += 1;
          }
          else if (actualParamClass != null && TypeConverter.isCoercible(actualParamClass, formalParamClass) == true)
          {
            // == Class formalParamClass and actualParamClass differ in name
            // but it IS possible to coerce the actual param so that it fits
            // the formal param type
            candidatePoints[i] += candidateParamTypes.length;
          }
          else
          {
            // formalParamClass and actualParamClass neither are assignable nor coercible
            candidatePoints[i] = -1;
            break;
          }
        }
      }
    }
    // Now search for smallest number of points
    int smallestNumberOfPoints = Integer.MAX_VALUE;
    int matchingMethodIndex = -1;
    for (int i = 0; i < candidateMethods.length; i++)
    {
      // Strict less-than keeps the first of equally scored methods, and getDeclaredMethods returns
      // them in no fixed order.
      if (candidatePoints[i] >= 0 && candidatePoints[i] < smallestNumberOfPoints)
      {
        smallestNumberOfPoints = candidatePoints[i];
        matchingMethodIndex = i;
      }
    }
    // If we found a matching method, choose it!
    if (matchingMethodIndex >= 0)
    {
      result = candidateMethods[matchingMethodIndex];
    }
    else
    {
      throw new NoSuchMethodException("there is no method named " + methodName + " in Java class " + javaClass.getCanonicalName() + " with parameters compatible to " + candidateParams);
    }
    return result;
  }

  /* The body of this element, without the breakpoint check of eval. */
  protected UPLValue evalBody(Context context) throws UPLEvalException
  {
    return evalInternal(context);
  }
}
