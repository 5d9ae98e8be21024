/*
 * Runs a pipeline with caller-supplied parameters, either directly through runAndGetResult or on a
 * thread through run. Values stored with setParameterValue are checked against the pipeline's
 * declared parameters by validateParameters, using commandline rules or pipeline rules. During
 * that check a lone string given for a list type is wrapped in a list. applyParameters then copies
 * every entry into pipeline variables, and reset calls it again after the base reset. run adds
 * logging context around runAndGetResult and always calls finishRun.
 */
package de.lanrovia.upcast.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.AppFacelessLayer;
import de.lanrovia.upcast.core.ComponentCore;
import de.lanrovia.upcast.modules.ModuleBase;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogListener;
import de.lanrovia.util.log.helpers.LoggingContextObject;
import de.lanrovia.util.log.helpers.ThreadLoggingContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class PipelineRunner extends Pipeline implements Runnable {
    /**
     * Raw map from parameter name to value. Validation may replace a String value with a
     * one-element list.
     */
    private HashMap parameters = new HashMap();
    /**
     * When true, the supplied values override pipeline parameters even outside a commandline run.
     */
    private boolean forceVariables = false;
    
    public final void setForceVariables(boolean forceVariables) {
        this.forceVariables = forceVariables;
    }
    
    public PipelineRunner(AppFacelessLayer appFacelessLayer, ComponentCore componentCore, 
            DiskFile logFile, DiskFile configFile, LogListener logListener) throws Exception {
        super(appFacelessLayer, 
                componentCore, 
                ModuleBase.ExecutionEnvironment.API, 
                logFile, 
                configFile,
                null);
        // An optional listener is attached to the log event collector, so the caller also receives
        // this run's log events.
        if (logListener != null) getLogEventCollector().addLogListener(logListener);
    }
    
    /**
     * Gathers every problem into one message and throws once, so the caller sees all unknown,
     * missing and invalid parameters together.
     */
    private void checkPipelineParameters() throws Exception {
        // check that parameters given to the run method match the specification in the pipeline
        ArrayList pipelineParameters = getPipelineParameters();
        StringBuffer errorMsg = new StringBuffer();
        HashSet missingParameters = new HashSet();
        
        for(Object parameterName : parameters.keySet()) {
            missingParameters.add(parameterName.toString());
        }
        
        // Removes each declared name from the set of supplied names, leaving only undeclared ones.
        // For example, supplied {a,b} and declared {a,c} leave {b}.
        for(int i = 0; i < pipelineParameters.size(); ++i) {
            missingParameters.remove(((PipelineParameterDescription)pipelineParameters.get(i)).getParamName());
        }
        
        if (missingParameters.size() != 0) {
            errorMsg.append("the following pipeline parameter(s) have not been defined in the upCast document processing pipeline document:\n  "); 
            
            // Names are joined with ", ", and their order follows HashSet iteration rather than
            // the order they were supplied.
            for(Iterator it = missingParameters.iterator();it.hasNext();) {
                errorMsg.append("'" + it.next().toString() + "'");
                if (it.hasNext()) {
                    errorMsg.append(", ");
                }
            }
            errorMsg.append("\n");
        }
        
        for(int i = 0; i < pipelineParameters.size(); ++i) {
            PipelineParameterDescription parameter = (PipelineParameterDescription)pipelineParameters.get(i);
            Object value = null;
            
            if (parameter.getParamName() != null) {
                // A key mapped to null is treated like a missing key. Only parameters marked
                // required are reported.
                if ((value = this.parameters.get(parameter.getParamName())) == null) {
                    if (parameter.isRequired()) {
                        errorMsg.append("missing pipeline parameter: " + "\"" + parameter.getParamName() + "\"" + 
                                " (" + parameter.getDescription(null) + ")\n");   
                    }
                }
                else {
                    // types 6 and 7 are list types
                    if ((parameter.getType() == 6 ||
                            parameter.getType() == 7)
                            && value instanceof String) {
                        // if we expect a list, but only have a single item, put it in a list:
                        ArrayList list = new ArrayList();
                        // For example, "x.doc" becomes a one-element list ["x.doc"], so
                        // applyParameters later sets the list.
                        list.add(value);
                        value = list;
                        
                        // override the parameter (for later use)
                        this.parameters.put(parameter.getParamName(), value);
                    }
                    // The check runs after wrapping, so a list-typed parameter given as a string
                    // is tested as a list.
                    if (! parameter.isAllowedValue(value)) {
                        errorMsg.append("invalid pipeline parameter value: \"" + 
                                parameter.getParamName() + "\" has value \"" + value + "\", but must be " + 
                                parameter.getValueRangeUserDisplay() + "\n");
                    }

                }
            }
        }
        
        // Each appended part ends in visible text, so any recorded problem makes the trimmed
        // message non-empty.
        if (errorMsg.toString().trim().length() > 0) {
            throw new Exception(errorMsg.toString());
        }
    }

    
    /**
     * Chooses the rule set from the run mode and wraps any failure in an UpcastException.
     */
    public void validateParameters() throws UpcastException {
        try {
            if (isCommandlineRun()) {
                checkCommandlineParameters();
            }
            else {
                checkPipelineParameters();
            }
        }
        catch (Exception e) {
            throw new UpcastException(e);
        }
    }
    /**
     * Unlike checkPipelineParameters, a required parameter that is absent is not reported here.
     * Only undeclared names and disallowed values are.
     */
    private void checkCommandlineParameters() throws Exception {
        // check that parameters given on the commandline match the specification in the pipeline
        ArrayList pipelineParameters = getPipelineParameters();
        StringBuffer errorMsg = new StringBuffer();
        HashSet missingParameters = new HashSet();
        for(Object parameterName : parameters.keySet()) {
            missingParameters.add(parameterName.toString());
        }

        for(int i = 0; i < pipelineParameters.size(); ++i) {
            missingParameters.remove(((PipelineParameterDescription)pipelineParameters.get(i)).getParamName());
        }
        if (missingParameters.size() != 0) {
            errorMsg.append("the following parameter(s) specified on the commandline have not been defined in the referenced pipeline document:\n  "); 
            for(Iterator it = missingParameters.iterator();it.hasNext();) {
                errorMsg.append("'" + it.next().toString() + "'");
                if (it.hasNext()) {
                    errorMsg.append(", ");
                }
            }
            errorMsg.append("\n");
        }
        for(int i = 0; i < pipelineParameters.size(); ++i) {
            PipelineParameterDescription parameter = (PipelineParameterDescription)pipelineParameters.get(i);
            Object value = null;

            if (parameter.getParamName() != null) {
                if ((value = this.parameters.get(parameter.getParamName())) != null) {
                    // types 6 and 7 are list types
                    if ((parameter.getType() == 6 ||
                            parameter.getType() == 7)
                            && value instanceof String){
                        // if we expect a list, but only have a single item, put it in a list:
                        ArrayList list = new ArrayList();
                        list.add(value);
                        value = list;

                        // override the parameter (for later use)
                        this.parameters.put(parameter.getParamName(), value);
                    }
                    if (! parameter.isAllowedValue(value)) {
                        errorMsg.append("invalid pipeline parameter value: \"" + 
                                parameter.getParamName() + "\" has value \"" + value + "\", but must be " + 
                                parameter.getValueRangeUserDisplay() + "\n");
                    }

                }
            }
        }
        if (errorMsg.toString().trim().length() > 0) {
            throw new Exception(errorMsg.toString());
        }
        
    }
    /**
     * A later call with the same key replaces the earlier value. It takes effect at the next
     * validation and reset.
     */
    public void setParameterValue(String key, Object value) {
        parameters.put(key, value);
    }
    
    protected void applyParameters() {
        setParametersEnabled(true);
        
        // if a pipeline is run from the commandline, always apply the parameters
        if (isCommandlineRun() || forceVariables) {
            setParametersOverridable(true); // allow changing pipeline parameters (otherwise those from commandline will not be applied)
        }
        
        if (parameters != null) {
            // Every stored entry is written, including lists created during validation.
            for(Object parameter : parameters.keySet()) {
                String key = parameter.toString();
                setPipelineVariable(key, parameters.get(key));
            }
        }
    }

    @Override
    public void reset() {
        // Parameters are reapplied after every base reset, so they stay set across resets.
        super.reset();

        applyParameters();
    }
    
    /**
     * Steps run in a fixed order: validate, init, execute, fetch the result, clean up. Any action
     * result other than CONTINUE is a failure.
     */
    public Object runAndGetResult() throws UpcastException {
        Object result = null;
        
        validateParameters();
        
        init();
      
        if (execute() != ComponentCore.ActionResult.CONTINUE) {
            // The exception is built from the collected log events. getComponentResult is still
            // called, with its value discarded, before cleanup, following the same order as the
            // success path.
            UpcastException ex = new UpcastException(getLogEventCollector());
            getComponentResult();
            // cleanup in any case
            cleanup();
            throw ex;
        }
        
        result = getComponentResult();
        
        cleanup();
        
        return result;
    }
    
    @Override
    public void run() {
        // The name is read before running so the final log line can report it.
        String sourceDoc = getPipelineName();
        Object result = null;
        // The thread name is pushed as the root logging context and the application object as the
        // application context. They are popped in reverse order after the run.
        LoggingContextObject previousMDC = LogEvent.saveAndPushMDC("root", new ThreadLoggingContextWrapper(Thread.currentThread().getName()));
        LoggingContextObject applicationMDC = LogEvent.saveAndPushMDC("application", getAppObject());
        
        
        try {
            result = runAndGetResult();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // finishRun is in finally, so it runs even when the pipeline fails.
            finishRun();
        }
        // restore MDC as it was before setting thread-specific context
        LogEvent.popAndRestoreMDC("application", applicationMDC);
        LogEvent.popAndRestoreMDC("root", previousMDC);
       
        getLogger().info("Pipeline " + sourceDoc + " terminated with result:" + result);
    }

}
