/*
 * Runs an upCast pipeline document (.ucdoc) or parameter set (.ucpar) from the command line. main
 * resolves args[0] to an absolute file and constructs a RunPipeline, which parses the remaining
 * arguments into option fields and a parameter map and then builds the pipeline in
 * updatePipelineParameters; runPipeline finally calls process on it. The cursor argIndex is shared
 * by nextArgument, checkArgumentAvailable and atKeywordOrEnd, so each option handler takes its
 * values by advancing it. -help and -version end the JVM from inside argument parsing, before any
 * pipeline is loaded.
 */
package de.lanrovia.upcast;

import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.util.PipelineParameterDescription;
import de.lanrovia.upcast.params.ParameterizedPipeline;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogListener;
import de.lanrovia.util.log.ExternalLogSystemDriver;
import de.lanrovia.util.log.filter.LogEventFilter;
import de.lanrovia.util.sys.HostProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Methods such as initialize, getLogger, addCatalog and updateExternalLoggerFilter are not
 * declared in this class, so they come from UpcastApplication.
 */
public class RunPipeline extends UpcastApplication {

    /**
     * kNoError is also the fallback main uses when the pipeline result cannot be coerced to an int
     * exit code.
     */
    public static final int kNoError                                = 0;
    public static final int kExceptionThrown                        = -1;      // an otherwise unspecified exception is thrown
    public static final int kMissingArgument                        = -2;      // an expected argument is missing
    public static final int kWrongArgumentType                      = -3;      // an argument does not match its expected type
    public static final int kIllegalArgumentValue                   = -4;      // the argument has a value outside of the allowed range

    /**
     * Keywords are compared after the leading dash is stripped, exactly and case-sensitively, so
     * "-Debug" is rejected as unknown.
     */
    public static final String kKwdDebug         = "debug";
    public static final String kKwdParam         = "p";
    public static final String kKwdHelp          = "help";
    public static final String kKwdVersion       = "version";
    public static final String kKwdLicense = "license";
    public static final String kKwdCatalog = "catalog";

    /**
     * Shared static listener: main passes it to the constructor as the LogListener, and its filter
     * level decides whether a failure prints a stack trace.
     */
    static ExternalLogSystemDriver logger                     = ExternalLogSystemDriver.getLoggingBridge();

    /**
     * Maps a parameter name to either a single String or an ArrayList of Strings; a repeated -p
     * for the same name replaces the earlier entry because put overwrites.
     */
    private HashMap pipelineParameters              = new HashMap();
    private ParameterizedPipeline pipelineLoader    = null;
    private Pipeline pipeline                       = null;
    private String[] arguments                      = null;
    /**
     * Index of the next unread argument; parsing starts it at 1 because index 0 is the source file
     * path.
     */
    private int argIndex                            = 0;
    private int exitCode                            = kNoError;

    private boolean optionFlag = false;
    private String licensePath = null;
    private ArrayList<String> catalogPaths = null;
    private DiskFile sourceFile = null;
    private LogListener logListener = null;


    /**
     * Runs a pipeline document (*.ucdoc) or a parameter set (*.ucpar) from the command line.
     * The first argument is always the path of the file to process; the remaining arguments
     * are options that override the settings stored in that file.
     *
     * RunPipeline <filepath> [-debug {<debug-verbosity> | <filterexpression>}]
     * [-p <parameter-name> <parameter-value>+]* [-license <file>] [-help] [-version] [-catalog <file>+]
     *
     * -debug ... select the debugging level, either as a verbosity value between 0 and 7 or as a
     *            log event filter expression
     * -p ... set a pipeline parameter to one or more values
     * -license ... override the license of the pipeline
     * -catalog ... use one or more XML catalog files
     * -help ... show help text
     * -version ... show version info
     */
    public RunPipeline(DiskFile sourceFile,String[] arguments,LogListener logListener) throws Exception {

        // parseArguments runs last because it ends in updatePipelineParameters, which needs
        // logListener and sourceFile to be set already.
        initialize();
        this.logListener = logListener;
        logListener.receiveLogEvent(new LogEvent(-175,"starting up in 'RunPipeline' mode ..."));
        // The file is stored in absolute form so that the extension check and the pipeline loader
        // see a full path.
        this.sourceFile=sourceFile.makeAbsolute(null);
        parseArguments(arguments);

    }


     private void parseArguments( String[] arguments) throws Exception {

        // The constructor receives the whole args array, so element 0 (the source file) is skipped
        // here.
        argIndex = 1;
        this.arguments=arguments;

        // Each pass must start at a keyword; the handlers take their own values. Example:
        // ["a.ucdoc","-p","Out","x","y","-debug","3"] makes -p take Out, x and y (stopping at
        // -debug), then -debug takes 3.
        while ( checkArgumentAvailable( false ) ) {
            String s = nextArgument();

            if( ! s.startsWith( "-" ) ) {
                getLogger().error( "passed arguments: " + Arrays.toString( arguments ), null );
                throw new Exception( "on commandline: keyword expected (keywords must start with \"-\"), found \"" + s + "\" instead" );
            }

            String keyword = s.substring( 1 );

            if ( keyword.equals( kKwdDebug ) ) {
                handleDebugOption();

            }
            else if ( keyword.equals( kKwdParam ) ) {
                handleParameterOption();

            }
            else if ( keyword.equals( kKwdHelp ) ) {
                printHelp();

            }
            else if ( keyword.equals( kKwdVersion ) ) {
                printVersion();

            }
            else if ( keyword.equals( kKwdLicense ) ) {
             handleLicenseOption();
            }
            else if ( keyword.equals( kKwdCatalog ) ) {
                handleCatalogOption();

            }
            else {
            getLogger().error( "passed arguments: " + Arrays.toString( arguments ), null );
            throw new Exception( "on commandline: unknown keyword \"" + keyword + "\" found" );
         }
      }
         // All options are collected before the pipeline is built, so catalogs, parameters and the
         // license path are all available when updatePipelineParameters runs.
         getLogger().debug( "passed arguments: " + Arrays.toString( arguments ), null );

        updatePipelineParameters();
   }

   /**
    * Valid only after the constructor has finished, since pipelineLoader is created at the end of
    * parsing; main turns the returned object into the exit code.
    */
   public Object runPipeline() throws UpcastException{

       return pipelineLoader.process();
   }



    private void handleDebugOption() throws Exception
    {
        int debugLevel = 100;
        String filterExpression = "";
        String arg = "";
        try
        {
            // nextArgument throws when no argument follows -debug; the outer catch turns that into
            // the usage message.
            arg = nextArgument();
            try
            {
                // A numeric value such as "5" is turned into a filter spec; a non-number throws
                // NumberFormatException, and the inner catch then uses the raw text as a filter
                // expression. A failure in the first update call also lands in that catch and
                // retries with the raw text.
                debugLevel = Integer.parseInt( arg );
                filterExpression = LogEventFilter.makeFilterSpecFromLogLevel( debugLevel );
                updateExternalLoggerFilter( filterExpression );
            }
            catch (Exception e)
            { // assume a manually entered LogEventFilter expression
                filterExpression =  arg;
                updateExternalLoggerFilter( filterExpression );
            }

        } catch ( Exception e )
        {
            // Any failure, including one from applying a filter expression, is reported with this
            // usage text and the original message is dropped.
            throw new Exception( "the -"+kKwdDebug+" option requires as second argument: either the debug verbosity value between 0 and 7, or a log filter expression (see manual)\n" );

        }

    }

    private void handleLicenseOption() throws Exception
    {
        licensePath = null;
        try
        {

         // Throws when -license is the last argument, which the catch rewraps with a usage
         // message.
         licensePath = nextArgument();

        } catch( Exception e )
        {
            throw new Exception( "the -"+kKwdLicense+" option requires as its value argument the absolute path to the license file to use\n" );
        }

       // A relative path is resolved through makeAbsolute, so the value stored is always an
       // absolute local path string.
       licensePath = new DiskFile( licensePath ).makeAbsolute( null ).toLocalPathString();

        // The existence check happens at parse time, so a missing license file stops the run
        // before the pipeline is loaded.
        if ( ! new DiskFile( licensePath ).exists()) throw new Exception( "the license file \"" + licensePath + "\" specified with the -"+kKwdLicense+" option does not exist\n" );
    }

    private void printHelp() throws Exception
    {
        // During parsing the pipeline field is still null (it is set only in
        // updatePipelineParameters), so this prints the generic help, not the parameter list of
        // the given file.
        System.out.println( getHelpText( pipeline ) );
        // Exits the JVM at once with 0: any arguments after -help are ignored and no pipeline
        // runs.
        System.exit( RunPipeline.kNoError );

    }

    private void printVersion() throws Exception
    {
        // Called only while parsing, when pipeline is still null, so the first branch is the one
        // taken from the command line.
        if ( pipeline == null )
        {
            System.out.println( "upCast " + Utility.makeVersionString( 1895 ) + "\n"
                                + "Build " + "1752" + " dated "
                                + "2014-04-04 12:42:17 +0000" + "\n" );
        } else {
            System.out.println( pipeline.getPipelineInfo( "  | ", HostProperties.getLineSep() ) );
        }
        System.exit( RunPipeline.kNoError );

    }

    /**
     * Builds the help text. With a pipeline it lists named parameters split into required and
     * optional, each in definition order, and skips definitions without a name; without one it
     * describes the argument layout. The standard option list is appended in both cases.
     */
    public static String getHelpText( Pipeline pipeline )
    {
        ArrayList paramFiles = new ArrayList();
        StringBuffer strbuf = new StringBuffer();
        String LN = HostProperties.getLineSep();
        int i;

        ArrayList requiredParams = new ArrayList();
        ArrayList optionalParams = new ArrayList();

        // collect all information for the requested pipeline/file
        if ( pipeline != null )
        {
            PipelineParameterDescription parameter;
            ArrayList parameters = pipeline.getParameterDefinitions();

            for ( i = 0; i < parameters.size(); i++ )
            {
                parameter = ( PipelineParameterDescription ) parameters.get( i );

                if ( parameter.getParamName() != null )
                {
                    if ( parameter.isRequired() )
                    {
                        requiredParams.add( parameter );
                    }
                    else
                    {
                        optionalParams.add( parameter );
                    }
                }
            }

            strbuf.append( LN );
            strbuf.append( "******** " + pipeline.getParamFile().getName() + " ********" + LN );

            if ( requiredParams.size() > 0 )
            {
                strbuf.append( "REQUIRED PARAMETERS:" + LN );

                for ( i = 0; i < requiredParams.size(); i++ )
                {
                    PipelineParameterDescription param = ( PipelineParameterDescription ) requiredParams.get( i );
                    strbuf.append( "'" + param.getParamName() + "'  (" + param.getTypeName() + ")" + LN );
                    strbuf.append( "    -> " + param.getDescription( "(no parameter description available)" ) + LN );
                }

                strbuf.append( LN );
            }

            if ( optionalParams.size() > 0 )
            {
                strbuf.append( "OPTIONAL PARAMETERS:" + LN );

                for ( i = 0; i < optionalParams.size(); i++ )
                {
                    PipelineParameterDescription param = ( PipelineParameterDescription ) optionalParams.get( i );
                    strbuf.append( "'" + param.getParamName() + "'  (" + param.getTypeName() + ")" + LN );
                    strbuf.append( "    -> " + param.getDescription( "(no parameter description available)" ) + LN );
                }

                strbuf.append( LN );
            }

            // Reached when both lists are empty, which includes a pipeline whose definitions all
            // lack a name.
            if ( requiredParams.size() == 0 && optionalParams.size() == 0 && pipeline != null )
                strbuf.append( "This document processing pipeline has no parameters." + LN );
        }
        else
        {
            strbuf.append( "call de.lanrovia.upcast.RunPipeline with the following arguments:" + LN );
            strbuf.append( "  [0]    absolute path to the pipeline document (*.ucdoc or *.ucpar)" + LN );
            strbuf.append( "  [1..n] parameter definitions and other standard options (see below)" + LN );
        }

        strbuf.append( LN );

        strbuf.append( "Standard options:" + LN );
        strbuf.append( "-p <name> <value>+    set pipeline parameter <name> to a single or list of <value>s" + LN );
        strbuf.append( "-version              display upCast version information" + LN );
        strbuf.append( "-help                 show this help text" + LN );
        strbuf.append( "-license < file>       override the license specified in the pipeline with the specified one (absolute file path)" + LN );
        strbuf.append( "-catalog < file>+      one or more (XML-) catalog < file>s (absolute file path)" + LN );
        strbuf.append( "-debug 0..7 | <filterexp>  turn on debug output for the conversion with specified level of verbosity or textual <filterexp>" + LN );

        return strbuf.toString();
    }

    private void handleParameterOption() throws Exception{
        // The first argument after -p is the name, even if it starts with a dash; values are then
        // taken up to the next dash-prefixed argument or the end, so a value cannot itself start
        // with "-".
        String pn = nextArgument();
        ArrayList values = new ArrayList();

        while ( ! atKeywordOrEnd() ) values.add( nextArgument() );
        if ( values.size() == 0 ) throw new Exception( "value argument missing for parameter " + pn );
        // One value is stored as a String and several as a list; "-p Lang de en" stores
        // ["de","en"], and "-p Lang de" stores "de".
        if ( values.size() == 1 ) this.setPipelineParameter( pn, values.get( 0 ).toString() );
        else this.setPipelineParameter( pn, values );


    }

    private void handleCatalogOption() throws Exception {
        // Each -catalog occurrence starts a new list, so only the last one on the command line
        // takes effect.
        catalogPaths = new ArrayList<>();
        while ( ! atKeywordOrEnd() ) catalogPaths.add( new DiskFile( nextArgument() ).makeAbsolute( null ).toLocalPathString() );
        if ( catalogPaths.size() == 0  ) {
            catalogPaths  = null;
            throw new Exception( "the -"+kKwdCatalog+" option requires as its value argument a (list of) absolute path(s) to catalog file(s)\n" );
        }
    }


    /**
     * Values are applied to the pipeline only inside updatePipelineParameters, so entries added
     * after it has run have no effect until it runs again.
     */
    public void setPipelineParameter( String argument, Object value ) {
        pipelineParameters.put( argument, value );

    }

    public void updatePipelineParameters() throws Exception {

        // Catalogs are registered before the pipeline loader is created.
        if (this.catalogPaths != null) {
            for (int i = 0; i < catalogPaths.size(); i++)
            {
                this.addCatalog(catalogPaths.get( i));
            }
        }
       // The extension (case-insensitive) decides which constructor slot receives the file: a
       // .ucdoc goes in as the pipeline document, a .ucpar as the parameter set. Any other
       // extension throws, and main then exits with 1.
       if ( sourceFile.getExtension().equalsIgnoreCase( "ucdoc" ))
       {
           pipelineLoader = new ParameterizedPipeline( this, null, sourceFile, null, this.logListener );
       } else {
           if ( sourceFile.getExtension().equalsIgnoreCase( "ucpar" ))
           {
           pipelineLoader = new ParameterizedPipeline( this, null, null, sourceFile, this.logListener );
           } else {
               throw new IllegalArgumentException( "the source file is neither a pipeline (*.ucdoc) nor a parameter set (*.ucpar)" );
           }
       }

       pipeline = pipelineLoader.getPipeline();
       // Parameter sources are applied in the order defaults, then saved values of a parameter
       // set, then command-line values, so the command line comes last.
       pipeline.applyParameterDefaults( true );
       if (pipeline.isParamSet()) pipeline.loadSavedParameters(true);

            // update all of the parameters specified on the command line
        for( Iterator it = pipelineParameters.keySet().iterator(); it.hasNext(); )
        {
            String key = it.next().toString();

            // Each command-line entry is handed over with its name and its value, which is either
            // a String or a list.
            pipelineLoader.getPreferenceObject( key, pipelineParameters.get(key) );
        }

        // The license override is applied after all parameters, and only when -license was given.
        if (licensePath != null) pipelineLoader.loadLicenseOverride(licensePath);

    }



    /**
     * With required true, running out of arguments records kMissingArgument and throws; with false
     * it only reports whether an argument is left.
     */
    private boolean checkArgumentAvailable( boolean required ) throws Exception {
        boolean ret = argIndex < arguments.length;

        if ( ! ret && required ) {
            exitCode = kMissingArgument;
            throw new Exception( "argument expected." );
        }

        return ret;
    }

    private String nextArgument() throws Exception {
        String ret = null;

        // The post-increment makes each call take exactly one argument; when none is left,
        // checkArgumentAvailable throws before null could be returned.
        if ( checkArgumentAvailable( true ) ) ret = arguments[ argIndex++ ];

        return ret;
    }

    /**
     * Only looks at the next argument and never takes it, so the caller's loop decides whether to
     * take a value.
     */
    private boolean atKeywordOrEnd() {

        // no arguments left
        if  (  argIndex >= arguments.length ) {
            return true;
        }
        // encountered a keyword
        else
        if ( arguments[ argIndex ].startsWith( "-" ) ) {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Command line entry point.
     *
     * @param args the file to process, followed by the options described at the constructor
     */
    public static void main( String[] args ) {

        DiskFile sourceFile=null;
        Object result = new Integer(0);

        // Headless mode is set before any other work.
        System.setProperty( "java.awt.headless", "true" );

        //Check argument count
        if ( args.length > 0 ) {
                 // Only args[0] is read here; the full array, including this path, goes to the
                 // constructor.
                 sourceFile = new DiskFile( args[0] ).makeAbsolute( null );

        } else {
            // With no arguments, the generic help is printed and control falls through to the
            // final exit with result 0.
            System.out.println( getHelpText( null ) );
        }

        if ( sourceFile != null )
        {
            // A file that does not exist ends with exit code 2, before any option is parsed.
            if ( sourceFile.exists() )
            {
                try
                {
                    result = new RunPipeline( sourceFile, args,logger ).runPipeline();
                    // The exit code printed here is the one used at the end: an int-like result
                    // becomes the code, and anything else falls back to kNoError.
                    System.out.println( "Pipeline/Parameter Set \""+sourceFile.toString() +"\" successfully processed. Result: "+result+" (exit code: " + Utility.coerceObjectToInt(result, kNoError) + ")" );
                }
                catch ( Exception e )
                {
                    System.err.println( "One or more errors occurred while processing the file \""+sourceFile.toString()+"\"" );
                    System.err.println(e.getMessage() );
                    // stack trace only at higher log verbosity
                    if ( logger.getFilter().getLevel()>=4 ) e.printStackTrace();
                    System.err.println( "Exiting with exit code 1." );
                    // Any exception, including argument parsing errors raised in the constructor,
                    // ends with exit code 1.
                    System.exit( 1 );
                }
            } else
            {
                System.err.println( "The pipeline/parameter set document \""+sourceFile.toString() +"\" does not exist or cannot be read." );
                System.err.println( "Exiting with exit code 2." );
                System.exit(2);
            }
        }

        // finally exit with the determined exit code
        System.exit(Utility.coerceObjectToInt( result, kNoError ));
    }

}
