package de.lanrovia.upcast.modules.context;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.license.UpcastLicense.LicenseStatus;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.IncludeResolver;
import de.lanrovia.upcast.modules.Module.ClientType;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.compile.UPLRunner;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.log.LogEvent;

import java.util.Stack;

/**
 * Base for modules that run UPL code, feeding it parameters parsed from the UPLParameters setting.
 */
public abstract class UplModule extends de.lanrovia.upcast.modules.Module {

	private UPLRunner uplRunner = null;

	/**
	 * @param pipe
	 */
	public UplModule(Pipeline pipe) {
		super(pipe);

		// The no-argument constructor leaves the runner null; runUplCode() creates it on first
		// use.
		uplRunner = new UPLRunner(getPipeline().getPipelineBase(), getFilter(), getLogger());
	}

	public UplModule() {
	}

	protected void runUplCode(String defaultCode, NodeContext nodeContext) throws UpcastException {

        if (uplRunner == null) {
			uplRunner = new UPLRunner(getPipeline().getPipelineBase(), getFilter(), getLogger());
        }

		String uplcode = getParameterString("UPLCode", "");

		// trim and check whether the user really decided to fill in UPL code

		if (uplcode.trim().length() == 0) {

			// A blank UPLCode setting falls back to the caller's default code, which is not
			// variable-expanded.
			uplcode = defaultCode;

		} else {

			// ok, we have UPL code, let's replace the variables

			uplcode = expandVariables(createVariableResolutionContext(), uplcode);
		}

		issueDebug(7, uplcode);

		// recover the parameters

 		String parameter = getParameterString("UPLParameters", "");

        // resolve includes before parsing the name/value pairs
        parameter = VariableResolver.expandWith(createVariableResolutionContext(), new IncludeResolver(), parameter);

 		issueDebug(1, "final source of parameter before name/value parsing is " + parameter);

		// Parsing follows include expansion, so included text can supply parameters.
		Stack parms = Utility.resolveParameters(parameter);

		for (int i = 0; i < parms.size(); i++) {

			de.lanrovia.util.Pair par = (de.lanrovia.util.Pair) parms.elementAt(i);

			String v = expandVariables(createVariableResolutionContext(), par.second().toString());

			// Pairs whose value cannot be resolved are logged and skipped, not passed to the
			// program.
			if (v == null) {
				getLogger().message(-20, new Object[] {par.first(), par.second()});
			} else {
				try {

					String name = par.first().toString();
					// Values always reach UPL as strings, with numerical entities already
					// replaced.
					String val = Utility.resolveNumericalEntities(v);

					provideUPLParameterValue(name, new UPLString(val));
					issueDetail("Parameter ''{0}'' got value ''{1}''", new Object[] {
						name, val
					});
				} catch (Exception e) {
					// A failing parameter is reported and the loop continues with the next pair.
					issueMessage(-92, new Object[] {par.first(), e.getMessage()});
				}

			}
		}

		// run the UPL Runner

		try {

			// All parameters are added before execution, so the program sees them.
			uplRunner.execute(uplcode, nodeContext);

		} catch (de.lanrovia.upcast.upl.ast.UPLException e) {

			// UPL errors leave this method as UpcastException, so callers handle one exception
			// type.
			throw new UpcastException(new LogEvent(-154, new Object[] {e.toString()}));
		}

	}

	/**
	 Resets the module and creates a new UPL runner.
	 */

	@Override
	public void reset() {
		super.reset();

   		// A fresh runner drops all parameters added to the previous one.
   		uplRunner = new UPLRunner(getPipeline().getPipelineBase(), getFilter(), getLogger());

	}

	/**
	 * Provide an UPL parameter value for a variable name in the program code
	 */

	public void provideUPLParameterValue(String name, UPLValue value) {
		// Needs a runner; after the no-argument constructor it is null until runUplCode() or
		// reset() runs.
		uplRunner.addParameter(name, value);
	}

	/**
	 * get the underlying UPL runner
	 */

	public final UPLRunner getUPLRunner() {
		return uplRunner;
	}

	/**
	 * check the licensing state for this module.
	 */

	@Override
	public LicenseStatus getLicensingState(UpcastLicense license, ClientType clientType) {

		if (license != null) {
			return license.getLicenseStatus(clientType, UpcastLicense.Module.upl.toString());
		} else {
			return super.getLicensingState(license, clientType);
		}

	}

}
