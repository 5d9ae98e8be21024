/*
 * Dispatches the upCast command-line utilities: main picks a method by the first argument,
 * ignoring case. Each method checks args[0] and the argument count again, then either loads a
 * Pipeline from the given file and writes an export through a save method from UpcastApplication
 * (some with a named XSL stylesheet), or prints its own usage line. Printing usage also serves as
 * help: with no arguments, every method prints its usage and the program exits with 0. initialize
 * must run on the instance before any tool is called.
 */
package de.lanrovia.upcast;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;

/**
 * Some convenience tools regarding upCast
 * 
 */
public class Tools extends UpcastApplication
{
   /**
    * Expects source at args[1] and target at args[2], and ignores further arguments. A .ucpar file
    * (case-insensitive) goes into the parameter-set slot of the Pipeline constructor; any other
    * extension is treated as a pipeline document.
    */
   public void exportDocs(String[] args) throws Exception
   {
      if (args.length >= 3 && args[0].equals("exportdocs"))
      {
         DiskFile sourcefile = new DiskFile(args[1]);
         DiskFile targetfile = new DiskFile(args[2]);
         Pipeline pli = null;
         if (sourcefile.getExtension().equalsIgnoreCase("ucpar"))
         {
            pli = new Pipeline(this, null, Module.ClientType.API, null, sourcefile, null);
         }
         else
         {
            pli = new Pipeline(this, null, Module.ClientType.API, sourcefile, null, null);
         }
         saveConfigurationAsXHTMLDocumentation(targetfile, pli);
         return;
      }
      System.out.println(
         ">Tools exportdocs <ucdoc|ucpar> <destfile>\n# generate pipeline documentation in XHTML format\n");
   }

   /**
    * The destination folder is optional. "exportjava a.ucdoc" writes into the folder named by the
    * resolved ExportJavaSourceRoot parameter (empty string if unset), while "exportjava a.ucdoc
    * out" writes into out.
    */
   public void exportJava(String[] args) throws Exception
   {
      if (args.length >= 2 && args[0].equals("exportjava"))
      {
         DiskFile sourcefile = new DiskFile(args[1]);
         DiskFile targetfile = null;
         Pipeline pli = null;
         pli = new Pipeline(this, null, Module.ClientType.API, sourcefile, null, null);
         // without a destination folder the parameter ExportJavaSourceRoot's value is used
         String exportjavasourceroot = pli.getParameterStringResolve("ExportJavaSourceRoot", "");
         if (args.length == 2)
            targetfile = new DiskFile(exportjavasourceroot, true);
         else
            targetfile = new DiskFile(args[2], true);
         saveConfigurationAsJava(targetfile, pli, "ucdoc2java.xsl");
         return;
      }
      System.out.println(
         ">Tools exportjava <ucdoc> [<destfolder]\n# generate java source code as defined in pipeline's export settings, optionally overriding source root folder\n");
   }

   /**
    * Same argument handling as exportJava, but it uses the runner stylesheet,
    * ucdoc2javarunner.xsl.
    */
   public void exportJavaRunner(String[] args) throws Exception
   {
      if (args.length >= 2 && args[0].equals("exportjavarunner"))
      {
         DiskFile sourcefile = new DiskFile(args[1]);
         DiskFile targetfile = null;
         Pipeline pli = null;
         pli = new Pipeline(this, null, Module.ClientType.API, sourcefile, null, null);
         // without a destination folder the parameter ExportJavaSourceRoot's value is used
         String exportjavasourceroot = pli.getParameterStringResolve("ExportJavaSourceRoot", "");
         if (args.length == 2)
            targetfile = new DiskFile(exportjavasourceroot, true);
         else
            targetfile = new DiskFile(args[2], true);
         saveConfigurationAsJava(targetfile, pli, "ucdoc2javarunner.xsl");
         return;
      }
      System.out.println(
         ">Tools exportjavarunner <ucdoc> [<destfolder]\n# generate java source code for RunPipeline class as defined in pipeline's export settings, optionally overriding source root folder\n");
   }

   /**
    * Writes one fixed property line to args[1] in UTF-8; no pipeline is loaded.
    */
   public void exportBuildNumber(String[] args) throws Exception
   {
      if (args.length >= 2 && args[0].equals("exportbuildnumber"))
      {
         DiskFile targetfile = new DiskFile(args[1]);
         String uc_buildnumberproperty = "upcast.build.number=1752";
         targetfile.writeString(uc_buildnumberproperty, "UTF-8", false);
         return;
      }
      System.out.println(
         ">Tools exportbuildnumber < file>\n# exports this upcast.jar's build number to the specified file using a property definition line: upcast.build.number=<buildnumber>\n");
   }

   /**
    * Loads the .ucdoc at args[1] and writes an Ant file to args[2] using ucdoc2ant.xsl.
    */
   public void exportAnt(String[] args) throws Exception
   {
      if (args.length >= 3 && args[0].equals("exportant"))
      {
         DiskFile sourcefile = new DiskFile(args[1]);
         DiskFile targetfile = new DiskFile(args[2]);
         Pipeline pli = null;
         pli = new Pipeline(this, null, Module.ClientType.API, sourcefile, null, null);
         saveConfigurationAsAnttask(targetfile, pli, "ucdoc2ant.xsl");
         return;
      }
      System.out.println(
         ">Tools exportant <ucdoc> <destfile>\n# generate Ant build file module as defined in pipeline's export settings\n");
   }

   /**
    * Same as exportAnt except for the runner stylesheet, ucdoc2antrunner.xsl.
    */
   public void exportAntRunner(String[] args) throws Exception
   {
      if (args.length >= 3 && args[0].equals("exportantrunner"))
      {
         DiskFile sourcefile = new DiskFile(args[1]);
         DiskFile targetfile = new DiskFile(args[2]);
         Pipeline pli = null;
         pli = new Pipeline(this, null, Module.ClientType.API, sourcefile, null, null);
         saveConfigurationAsAnttask(targetfile, pli, "ucdoc2antrunner.xsl");
         return;
      }
      System.out.println(
         ">Tools exportantrunner <ucdoc> <destfile>\n# generate Ant build file module (using the pipeline runner) as defined in pipeline's export settings\n");
   }

   /**
    * Loads the .ucdoc at args[1] and writes it through saveConfigurationAsBCF to args[2].
    */
   public void exportXml(String[] args) throws Exception
   {
      if (args.length >= 3 && args[0].equals("exportxml"))
      {
         DiskFile sourcefile = new DiskFile(args[1]);
         DiskFile targetfile = new DiskFile(args[2]);
         Pipeline pli = null;
         pli = new Pipeline(this, null, Module.ClientType.API, sourcefile, null, null);
         saveConfigurationAsBCF(targetfile, pli);
         return;
      }
      System.out.println(
         ">Tools exportxml <ucdoc> <destfile>\n# export the specified ucdoc file in a more readable XML format\n");
   }

   /**
    * Reads the license file through an InputProxy and prints its toString form; nothing is
    * written.
    */
   public void showLicense(String[] args) throws Exception
   {
      if (args.length >= 2 && args[0].equals("showlicense"))
      {
         DiskFile licensefile = new DiskFile(args[1]);
         UpcastLicense license = new UpcastLicense(new InputProxy(licensefile));
         System.out.println(license.toString());
         return;
      }
      System.out.println(">Tools showlicense <licensefile> \n# print license details to console\n");
   }

   /**
    * Main method
    * 
    * @param args the tool name followed by its arguments
    */
   public static void main(String[] args)
   {
      System.setProperty("java.awt.headless", "true");
      Tools tx = new Tools();
      tx.initialize();

      String tool;
      try
      {
         // Every length check fails before args[0] is read (the && short-circuits), so each call
         // only prints its usage line.
         if (args.length == 0)
         {
            tx.exportJava(args);
            tx.exportJavaRunner(args);
            tx.exportAnt(args);
            tx.exportAntRunner(args);
            tx.exportXml(args);
            tx.exportDocs(args);
            tx.exportBuildNumber(args);
            tx.showLicense(args);
            System.exit(0);
         }
         tool = args[0];
         if (tool.equalsIgnoreCase("exportdocs"))
            tx.exportDocs(args);
         else if (tool.equalsIgnoreCase("exportjava"))
            tx.exportJava(args);
         else if (tool.equalsIgnoreCase("exportant"))
            tx.exportAnt(args);
         else if (tool.equalsIgnoreCase("exportjavarunner"))
            tx.exportJavaRunner(args);
         else if (tool.equalsIgnoreCase("exportantrunner"))
            tx.exportAntRunner(args);
         else if (tool.equalsIgnoreCase("exportxml"))
            tx.exportXml(args);
         else if (tool.equalsIgnoreCase("exportbuildnumber"))
            tx.exportBuildNumber(args);
         else if (tool.equalsIgnoreCase("showlicense"))
            tx.showLicense(args);
         else
         {
            // An unknown tool name prints the usage of four of the tools, then exits with 1.
            System.err.println("unknown tool: " + tool);
            tx.exportJava(args);
            tx.exportAnt(args);
            tx.exportXml(args);
            tx.exportDocs(args);
            System.exit(1);
         }
      }
      catch (Exception ex)
      {
         // Any exception from a tool prints its stack trace and exits with 1.
         ex.printStackTrace();
         System.exit(1);
      }
      // Reached after a tool has finished or only printed its usage; both end with exit code 0.
      System.exit(0);
   }
}
