package de.lanrovia.common;

import java.util.HashMap;

/**
 * The parameters that pipelines and modules keep in a pipeline document: the value type of each
 * one and the constant name under which a pipeline's XML export lists it, and the parameters that
 * older document versions used and that are now dropped.
 */
public class Params
{
	/**
	 * Each row holds a value type followed by the parameters of that type.
	 */
	private static final String[][] kTypedParameters = {
		{"Boolean","ApplyListHeuristics","CombineWithLogicalStyle","ExplodeStyleInfo","FlattenListStructures",
		 "FrameOverridesCells","GroupEmptyHeadings","HoistCommonInlines","IncludeGeneratorInfo","IncludeImages",
		 "InlineReferencedImages","LiteralProcessing","MarkTextNodes","ModuleEnabled","ModuleExported",
		 "OnlyRunExportedModules","PartIsGrouping","PrettyPrint","RemoveEmptyInlines","RespectParOutlineLevel",
		 "RevisionTracking","RunGrouper","RunSplitter","ShowSimpleUI","UseCSSForPagebreaks","UseGlobalCatalogs",
		 "UseGlobalEncodings","UseGlobalFontConfig","UseGlobalLicense","WaitForCompletion","WordLinkCopyToOutput"},
		{"Integer","ImageRenderingResolution","ModuleCount","OutputResolution","WordLinkKillTimeout"},
		{"List","ModuleClasses","ModuleInstanceIDs"},
		{"Long","InstanceID"},
		{"String","CSSPropertyUnitMap","Catalogs","Commandline","CommandlineEnvvars","ComponentBuild",
		 "ComponentVersion","Condition","CustomEncodings","CustomStylesheetPI","DOCTYPEDeclaration","DebugFolder",
		 "DefaultFontSize","DefaultPixmapResolution","DestinationFile","DestinationFolder","EMFCustomDestCommand",
		 "EMFCustomDestExtension","EMFDestFormat","EditLockPassword","EmbeddedImagesHandling","ExportAntBasedir",
		 "ExportAntJarLocation","ExportAntSourceCode","ExportJavaClass","ExportJavaSourceRoot","FinalizationCode",
		 "FinalizationMode","FlattenListOptions","FontConfiguration","GroupSectionIntro","GroupingColorOrder",
		 "GroupingColors","HTML4DTDNamespacePrefix","IDRenderMode","ImageDestinationFolder","ImageErrorHandling",
		 "ImageErrorSignalling","InitializationCode","InstanceNameUser","JPEGCustomDestCommand",
		 "JPEGCustomDestExtension","JPEGDestFormat","LicenseFile","LinkedImagesHandling","LiteralCharStyle",
		 "LiteralParStyle","LogFilterSpec","ModuleDocumentation","NoteMarkerHandling","NoteMarkerValidation","ObjectHandling",
		 "OutputEncoding","PICTCustomDestCommand","PICTCustomDestExtension","PICTDestFormat","PNGCustomDestCommand",
		 "PNGCustomDestExtension","PNGDestFormat","ParameterDefinitions","PipelineRealmMode","PipelineUUID",
		 "PipelineVariables","RedirectStderr","RedirectStdout","RelaxSchemaLocation","RelaxSyntax",
		 "RequiredComponentBuild","RequiredComponentVersion","SchemaType","SelectorSyntax","SerializationFilter",
		 "SourceFile","SourceFormat","StyleNameFormat","Stylesheet","StylesheetMode","StylesheetParameters",
		 "TableModel","TemporaryItemsFolder","UPLCode","UPLParameters","UnicodeTranslationMap",
		 "UpcastDTDNamespacePrefix","UserStylesheet","WMFCustomDestCommand","WMFCustomDestExtension",
		 "WMFDestFormat","WaitForCompletionTimeout","WhitespaceHandlerClass","WindowBounds","WordLinkCommand",
		 "WordLinkMode","XMLVersion","XSLTProcessor"},
	};

	/**
	 * Parameters of document versions before 4; the upgraders rename or merge them. A value set
	 * under one of these names is removed again (state 2).
	 */
	private static final String[] kObsoleteParameters = {
		"LoggingLevel", "LoggingIncludeIDs", "LoggingExcludeIDs", "ModuleTerminationMode", "ModuleTerminationCustomcode",
		"ModuleInitializationCustomcode", "PipelineErrorDialog", "WorkflowErrorDialog", "CustomErrorDialogCode"
	};

	private static final HashMap<String, String> gTypes = new HashMap<String, String>();

	static
	{
		for( int i = 0; i < kTypedParameters.length; i++ )
			for( int j = 1; j < kTypedParameters[i].length; j++ )
				gTypes.put( kTypedParameters[i][j], kTypedParameters[i][0] );
	}

	/**
	 * 0 for a parameter in use, 2 for an obsolete one.
	 */
	public static int getState( String name )
	{
		for( int i = 0; i < kObsoleteParameters.length; i++ )
			if( kObsoleteParameters[i].equals( name ) )
				return 2;
		return 0;
	}

	/**
	 * The value type ("String", "Boolean", "Integer", "Long" or "List"), or null for an unknown
	 * parameter.
	 */
	public static String getType( String name )
	{
		return gTypes.get( name );
	}

	/**
	 * The constant name of a known parameter, e.g. "SOURCE_FILE" for "SourceFile"; null for an
	 * unknown one. The names are the same for every component class.
	 */
	public static String getConstantName( String name, String componentClass )
	{
		if( !gTypes.containsKey( name ) )
			return null;
		return name.replaceAll( "([a-z0-9])([A-Z])", "$1_$2" ).replaceAll( "([A-Z])([A-Z][a-z])", "$1_$2" ).toUpperCase();
	}
}
