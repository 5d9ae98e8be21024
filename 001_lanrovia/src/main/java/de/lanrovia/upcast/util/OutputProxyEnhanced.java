/*
 * Collects written text in an in-memory StringWriter and, when the proxy is closed, hands that
 * text on as a module parameter, a pipeline variable or a script variable. The string-ID
 * constructor maps "upcast:" IDs to a variable descriptor, buffers "-" without any target, and
 * routes every other ID through makeOutputProxyFromSystemID. The QualifiedName constructor targets
 * a script variable and rejects non-String types up front. The text is delivered only in close, so
 * callers must close the proxy.
 */
package de.lanrovia.upcast.util;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.upl.prg.EvaluationException;
import de.lanrovia.upcast.upl.prg.VariableDefinition;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.util.variable.VariableDescriptor;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.OutputProxy;

import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

public class OutputProxyEnhanced extends OutputProxy {
	/**
	 * Non-null only when output is captured in memory; getContent and isBuffered both test it.
	 */
	private StringWriter buffer = null;

	private AbstractComponent componentCore = null;

	/**
	 * Set only for "upcast:" IDs; close uses its namespace to choose a module parameter or a
	 * pipeline variable, and any other namespace is left unassigned.
	 */
	private VariableDescriptor binding = null;
	
	private Context context = null;

	private QualifiedName variableName = null;
	
	/**
	 * Stops a repeated close from writing the script variable a second time.
	 */
	private boolean committed = false;

	public OutputProxyEnhanced(String sourceID, AbstractComponent core) {
		componentCore = core;
		if (sourceID.startsWith("upcast:")) {
			// For example, "upcast:foo" passes "foo" to makeVariableDescription.
			binding = VariableDescriptor.makeVariableDescription(sourceID.substring("upcast:".length()));
			buffer = new StringWriter();
		}
		else {
			if (sourceID.equals("-")) {
				buffer = new StringWriter();
			}
			else {
				makeOutputProxyFromSystemID(sourceID);
			}
		}
		// The writer is installed only when one of the branches above created it.
		if (buffer != null) setCharacterStream(buffer);
	}
	
	public OutputProxyEnhanced(QualifiedName variableName, Context context) throws EvaluationException {
		componentCore = context.getComponent();
		this.context = context;
		this.variableName = variableName;
		// Realm-namespace variables skip the type check, because close stores them through
		// setRealmValue.
		if (variableName.getNamespace() == null || !Constants.kVarRealmNamespaceNames.contains(variableName.getNamespace())) {
			context.getRunner().getVariableScope().getStorageType(variableName);
			// type 5 is String
			if (context.getRunner().getVariableScope().getType(variableName) != 5) {
				throw new EvaluationException("The type of variable '"+variableName+"' has to be String.");
			}
		}
		buffer = new StringWriter();
		setCharacterStream(buffer);
	}

	public void close() {
		// The parent stream is closed before the buffered text is read and handed on below.
		super.close();

		// If there is a pending binding, set parameter/variable.
		if (binding != null) {
			if (binding.getNamespace().equals("http://www.infinity-loop.de/namespace/upcast-realm/module")) {
				componentCore.setParameter(binding.getName(), buffer.toString());
			}
			else {
				if (binding.getNamespace().equals("http://www.infinity-loop.de/namespace/upcast-realm/pipeline")) {
					componentCore.setPipelineVariable(binding.getName(), buffer.toString());
				}
			}
		}
		
		if (variableName != null && !committed) {
			committed = true;
			try {
				if(variableName.getNamespace() != null && Constants.kVarRealmNamespaceNames.contains(variableName.getNamespace())) {
					context.setRealmValue(variableName, new UPLString(buffer.toString()));
				}
				else {
					VariableDefinition.StorageType storageType = context.getRunner().getVariableScope().getStorageType(variableName);
					// LOCAL variables are written straight into the scope; every other storage
					// type goes through the context with the variable's declared type.
					switch (storageType) {
						case LOCAL :
							context.getRunner().getVariableScope().setLocalValue(variableName, new UPLString(buffer.toString()));
							break;
						default :
							context.setVariableValue(storageType, variableName, context.getRunner().getVariableScope().getType(variableName),
									new UPLString(buffer.toString()));
							break;
					}
						
				}
			} catch (EvaluationException ex) {
				// close declares no checked exception, so an evaluation failure is rethrown
				// unchecked.
				throw new IllegalStateException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * returns true if output is buffered but not bound to a pipeline or module variable.
	 */
	public boolean isBuffered() {
		// For example, "-" gives true, "upcast:x" gives false, and a file path gives false because
		// no buffer exists.
		return binding == null && buffer != null;
	}

	public String getContent() {
		if (buffer != null) {
			return buffer.toString();
		}
		else {
			// Returned for file- or stream-backed proxies, which keep no text in memory.
			return null;
		}
	}

	/**
	 * The constructors below leave buffer, binding and variableName null, so close only closes the
	 * parent and getContent returns null.
	 */
	public OutputProxyEnhanced(DiskFile df) {
		super(df);
	}

	public OutputProxyEnhanced() {
		super();
	}
	public OutputProxyEnhanced(OutputStream stream) {
		super(stream);
	}
	public OutputProxyEnhanced(Writer stream) {
		super(stream);
	}
}
