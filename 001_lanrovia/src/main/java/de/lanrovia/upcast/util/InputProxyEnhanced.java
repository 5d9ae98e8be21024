/*
 * Supplies a character or byte source from one of several places. "upcast:" hrefs read a module
 * parameter or pipeline variable as text, and other hrefs go to the base class as a system ID. A
 * QualifiedName is resolved through a UPL Context, either as a realm variable or as a variable
 * found by its storage type. The remaining constructors hand a file, stream or reader straight to
 * InputProxy.
 */
package de.lanrovia.upcast.util;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.upl.prg.EvaluationException;
import de.lanrovia.upcast.upl.prg.VariableDefinition;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.util.variable.VariableDescriptor;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

/**
 * The InputProxyEnhanced class is a subclass of InputProxy and allows URIs of
 * the form "upcast:xyz" in order to access module parameters and pipeline variables,
 * as well as reading the value of UPL variables and parameters.
 */
public class InputProxyEnhanced extends InputProxy
{
	private StringReader strin = null;
	private AbstractComponent parentComp = null;
	private VariableDescriptor vd = null;
	
	public InputProxyEnhanced( String URIHref, AbstractComponent parentComponent )
	{
		parentComp = parentComponent;
		
		// substring drops the seven characters of "upcast:" before the rest is parsed into a
		// descriptor.
		if ( URIHref.startsWith( "upcast:" ))
		{
			// URI refers to a module parameter or a pipeline variable
			vd = VariableDescriptor.makeVariableDescription( URIHref.substring( "upcast:".length() ) );
			if ( vd != null )
			{
				if ( vd.getNamespaceName().equals( "http://www.infinity-loop.de/namespace/upcast-realm/module" ))
				{
					// A parameter that is not set reads as the empty string, giving an empty
					// stream rather than an error.
					String vContents = parentComponent.getParameterString( vd.getLocalName(), "" );
					strin = new StringReader( vContents );
				}
				else if ( vd.getNamespaceName().equals( "http://www.infinity-loop.de/namespace/upcast-realm/pipeline" ))
				{
					String vContents = parentComponent.getPipelineVariableString( vd.getLocalName(), "" );
					strin = new StringReader( vContents );
				}
			}
		}
		else {
		  // strin stays null on this path, so the check below leaves the source that the base
		  // class set alone.
		  makeInputProxyFromSystemID(URIHref);
		}
		
		// strin is also null when the descriptor is null or its namespace matches neither realm.
		// In that case no character stream is set here.
		if ( strin != null ){
			setCharacterStream( strin );
		}
	}
	
	public InputProxyEnhanced( QualifiedName parseNotation, Context utlContext )
	  throws EvaluationException
	{
	  parentComp = utlContext.getComponent();
	  
	  UPLValue origv = null;
    // Realm namespaces are resolved through the context, and null means the variable has no value
    // yet.
    if ( parseNotation.getNamespaceURI() != null &&
        Constants.kVarRealmNamespaceNames.contains( parseNotation.getNamespaceURI() )
    ){
      origv = utlContext.resolveVariable( parseNotation );
      if ( origv == null ){
        throw new EvaluationException( "The realm variable '"+parseNotation+
            "' has not yet a value (i.e., is undefined).", EvaluationException.kEXCEPTION_EVAL
        );
      }
    }
    else {
      // Other names are looked up by storage type. Local ones come from the runner's scope, and
      // all others come through the context.
      VariableDefinition.StorageType varStrgType =
        utlContext.getRunner().getVariableScope().getStorageType( parseNotation );
      switch ( varStrgType ){
      case LOCAL:
        origv = utlContext.getRunner().getVariableScope().getLocalValue( parseNotation );
        break;
      default:
        origv = utlContext.getVariableValue( varStrgType, parseNotation );
        break;
      }
      // An invalid value counts as undefined and stops construction with an EvaluationException.
      if ( !origv.isValid() ){
        throw new EvaluationException( "The parameter/variable '"+parseNotation+
            "' has not yet a value (i.e., is undefined).", EvaluationException.kEXCEPTION_EVAL
        );
      }
    }
	  // Whatever its type, the value is read as its string form, held entirely in memory.
	  strin = new StringReader( origv.getAsString() );
	  setCharacterStream( strin );
	}
	
	public InputProxyEnhanced()
	{
		super();
	}
	
	public InputProxyEnhanced( DiskFile df ) throws Exception
	{
		super( df );
	}
	
	public InputProxyEnhanced( InputStream is )
	{
		super( is );
	}
	
	public InputProxyEnhanced( Reader rd )
	{
		super( rd );
	}	
}
