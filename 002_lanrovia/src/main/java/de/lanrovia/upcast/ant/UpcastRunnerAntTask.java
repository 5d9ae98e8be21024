package de.lanrovia.upcast.ant;

import de.lanrovia.upcast.UpcastEngine;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Upcast ANT task.
 */
public class UpcastRunnerAntTask extends Task {
	private String sourceParam = "SourceFile";
	private SourceElement source = null;
	private CatalogsElement catalogs = null;
	private ArrayList<ParamElement> params = new ArrayList<>();

	private UpcastEngine engine = null;

	// overridable logger config
	private String logFilter = LogEvent.getLevelName(LogEvent.ERROR);
	private String logFile = null;
	private int logMaxSize = -1;

	// pipeline URL
	private DiskFile inputFile = null;

	// optional URL for the file that contains the licensing data
	private DiskFile licenseFile = null;

	/**
	 * overridden ANT Task execution
	 */
	public void execute() throws BuildException {
		// build sources list
		if (source != null) {
			source.build();
		}

		// setup external logging configuration
		try {
			// A system property overrides logMaxSize, even one set by the logmaxsize attribute. An
			// unparsable value keeps the current size.
			logMaxSize = Integer.parseInt(System.getProperty("de.lanrovia.application.logsize", "" + logMaxSize));
		} catch (Exception e) {
			// ignore it and use defaults
		}

		// Reconfigured on every execution with the current file, filter and size.
		UpcastEngine.getApplicationObject().getExternalLogger().reconfigure(logFile, logFilter, logMaxSize);

		// reset all old registered catalogs and register the new catalogs
		UpcastApplication.discardCatalogs(UpcastEngine.getApplicationObject().getLogger());
		// Catalogs from earlier runs are discarded first, so only this task's catalogs remain
		// registered.
		if (catalogs != null) {
			// run all catalog definitions once
			catalogs.execute();
		}

		// build the implicit param list here, given as map
		Map paramMap = new HashMap();
		for (int j = 0; j < params.size(); j++) {
			// Params with the same name overwrite each other, so the last one configured wins.
			paramMap.put(params.get(j).getName(), params.get(j).getValue());
		}

		try {
			// special handling if multiple documents are used
			ArrayList sources = new ArrayList();
			if (source != null) {
				sources = source.getSourceFiles();
				for (int i = 0; i < sources.size(); i++) {
					// inject a param value for this file
					Map args = paramMap;
					// args is paramMap itself, so the source parameter is overwritten in the
					// shared map for each file. It also replaces a configured param of the same
					// name.
					args.put(sourceParam, new DiskFile(((String) sources.get(i)).toString()).toURLString());
					// The pipeline and license file are the same for every source, and the
					// pipeline runs once per file.
					UpcastEngine.runPipeline(
							inputFile.toURLString(),
							args,
							licenseFile==null ? null : licenseFile.toURLString()
					);
				}
			} else {
				UpcastEngine.runPipeline(inputFile.toURLString(), paramMap, licenseFile==null ? null : licenseFile.toURLString());
			}
		} catch (Exception e) {
			// Failures become a build failure at this task's location that carries only the
			// exception text.
			throw new BuildException(e.toString(), getLocation());
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	// C O N F I G U R A T I O N
	//
	//////////////////////////////////////////////////////////////////////////////////
	public void setSourceparam(String value) {
		sourceParam = value;
	}

	public final void setLogfilter(String level) {
		logFilter = level;
	}

	public final void setLogfile(String loggingFile) {
		logFile = loggingFile;
	}

	public final void setLogmaxsize(int maxsize) {
		logMaxSize = maxsize;
	}

	public final void setFile(String value) {
		inputFile = new DiskFile(value);
	}

	public void addConfiguredSource(SourceElement element) {
		source = element;
	}

	public void addConfiguredCatalogs(CatalogsElement element) {
		catalogs = element;
	}

	public void addConfiguredParam(ParamElement element) {
		params.add(element);
	}

	public void addConfiguredLicensefile(LicensefileElement element) {
		// Checked when the element is added, so a missing file fails while the build file is being
		// configured, not at execution.
		String file = element.getLicensefile();
		if (file != null) {
			licenseFile = new DiskFile(file);
		} else {
			throw new BuildException("<licensefile> element misses required 'file' attribute", getLocation());
		}
	}
}
