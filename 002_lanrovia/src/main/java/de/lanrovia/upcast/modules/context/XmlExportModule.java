/*
 * Adds a standard XML export step on top of the grouping XML exporter, which does the actual
 * export. The class supplies its own names, version, licensing rule, default parameters and editor
 * panel. The export step only sets a progress message before handing over to the base class. The
 * editor panel is built on first request and then kept in step with the module's settings when
 * values are read or stored.
 */
package de.lanrovia.upcast.modules.context;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.license.UpcastLicense.LicenseStatus;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.modules.Module.ClientType;
import de.lanrovia.upcast.modules.process.grouping.AbstractSaxGenerator.TableModel;
import de.lanrovia.upcast.modules.editor.OutputOptionsPanel;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.xml.transform.ErrorListener;

/**
 * Standard XML Export<br>
 */
public class XmlExportModule extends de.lanrovia.upcast.modules.process.grouping.XmlExportModule implements ErrorListener {
	/**
	* Versionierungsinformation
	*/
   protected static int version = 0x100;
   
   public XmlExportModule ( Pipeline p ){
	 super(p);
   }
   
   public XmlExportModule() {
	   super();
   }
   
   @Override
   public int getVersion() {
		// The version is a static field, so every instance reports the same value.
		return version;
	}
   
   @Override
   public LicenseStatus getLicensingState(UpcastLicense license, ClientType client)  {
	   // der Lizenzstatus ist das Minimum aus rtfimport, upl und FullyLicensed
	   
	   if (license!=null)  {
		   // The ordinals of the rtfimport and upl statuses and FullyLicensed are compared, and
		   // the lowest wins. For example, ordinals 3, 1 and 2 give values()[1], the upl status.
		   return LicenseStatus.values()[Math.min(Math.min(license.getLicenseStatus(client,UpcastLicense.Module.rtfimport.toString()).ordinal(),license.getLicenseStatus(client,UpcastLicense.Module.upl.toString()).ordinal()),LicenseStatus.FullyLicensed.ordinal())];
	   }
	   else {
		   // Without a license, the base class decides the status.
		   return super.getLicensingState(license, client);
	   }   
   }

   @Override
   public String getDisplayedComponentClassName() {
		return "XML Exporter";
   }

   @Override
   public String getModuleUIShorthand() { return "XMLE"; }
   @Override
   public String getInternalComponentClassName() { return "xmlexport"; }


  /**
   * Exportiert die Daten nach XML<br>
   * @return Ergebnis der Verarbeitung durch die Basisklasse
   */
  @Override
  public ExecutionResult performAction() {
    ExecutionResult result = ExecutionResult.CONTINUE;
    getProgressMeter().setMessage("exporting to XML");
    return super.performAction();
  }
  
   
   @Override
   public void updateConfiguration() { super.updateConfiguration();}
   /**
    * Konfiguriert die Parameter
    */
   @Override
   public void initializeConfiguration() {
	   // The base defaults are set first, so the lines below overwrite any shared keys.
	   super.initializeConfiguration();
       setParameter("TableModel", new String(TableModel.HTML.toString()));
       // The image folder is derived from this module's own DestinationFile value.
       setParameter("ImageDestinationFolder", "${local:DestinationFile#urlpath}");
       setParameter("DestinationFile",     "${pipeline:DestinationFolder#url}/${pipeline:SourceFile#urlbasename}.xml"         );
       setParameter("PrettyPrint",    new Boolean(false));
       setParameter("IncludeGeneratorInfo",   new Boolean(true));
   }


  private OutputOptionsPanel editor=null;

  @Override
  public JComponent getEditorUI(Frame parent) {
    // The panel is created once and reused on later calls.
    if (editor==null) {
      editor =  new OutputOptionsPanel(parent,this);
    }
    return editor;
  }

  @Override
  public void readCurrentUIValues() {
    super.readCurrentUIValues();
    // Before getEditorUI has run there is no panel, so only the base values are loaded.
    if (editor!=null) {
      editor.loadSettings();
    }
  }

  @Override
  public void storeCurrentUIValues() {
    super.storeCurrentUIValues();
    if (editor!=null) {
      editor.saveSettings();
    }
  }   

}
