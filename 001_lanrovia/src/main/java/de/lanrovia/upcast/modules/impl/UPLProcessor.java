/*
 * Runs a user-supplied UPL program as a pipeline step against the whole DOM document.
 * performAction builds a Context on the document and lets the base class register the configured
 * parameters and run the program, falling back to the built-in template when the UPLCode parameter
 * is blank. It then runs the preamble and stores its value as the module result. The Swing editor
 * is created on first request and reused.
 */
package de.lanrovia.upcast.modules.impl;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.ui.UPLProcessorUI;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.util.UpcastException;

import java.awt.Frame;

import javax.swing.JComponent;

public class UPLProcessor extends UPLProcessorBase
  {
  
  private static final int kVersion = 256;
  
  
  /**
   * Template used both as the initial UPLCode parameter and as the fallback source when that
   * parameter is blank; it declares the namespace prefixes and a main function that returns 0.
   */
  private String upCastDefaultUPLCode =
    "#namespace uci \"http://www.vendor.example/namespace/2006/upcast-internal\";\n" +
    "#namespace pipeline \"http://www.vendor.example/namespace/upcast-realm/pipeline\";\n" +
    "#namespace css \"http://www.vendor.example/namespace/2006/upcast-css\";\n" +
    "#namespace cssc \"http://www.vendor.example/namespace/2006/upcast-cssclass\";\n" +
    "#namespace csso \"http://www.vendor.example/namespace/2006/upcast-cssoverride\";\n" +
    "\n" +
    "function main() as Value {\n" +
    "\n  /* place your code here */\n" +
    "\n  return 0;\n}\n";
  
  
  public UPLProcessor(Pipeline inPipeline)
    {
    super(inPipeline);
    }
  
  public UPLProcessor()
    {
    }
  
  public int getVersion()
    { 
    return kVersion;
    }
  
  public void initializeConfiguration()
  {
  super.initializeConfiguration();
  setParameter("RespectParOutlineLevel",Boolean.TRUE);
  setParameter("UPLParameters","");
  setParameter("UPLCode", upCastDefaultUPLCode);
  }
  
  
  public String getInternalComponentClassName()
    {
    return "uplcode";
    }
  
  public String getDisplayedComponentClassName()
    {
    return "UPL Processor";
    }

  public String getModuleUIShorthand()
  {
  return "UPL";
  }
  
  public void reset()
    {
    super.reset();
    
    // The base reset has already swapped in a fresh UPL runner; this also restores the pipeline's
    // CSS units map to the RTF defaults before the next run.
    getPipeline().setCssUnitsMap(RtfStyle.getDefaultUnitsMap());
    }
  
  
  protected AbstractComponent.ExecutionResult performAction()
    {
    try
      {
      AbstractComponent.ExecutionResult tResult = AbstractComponent.ExecutionResult.CONTINUE;
      getProgressMeter().setStatusText("initializing UPL");
      
      // The context is rooted at the document node, so the program works on the whole tree.
      Context tContext = new Context(getDoc().getDocument(), this, getUPLRunner(), true);
      // Parameters are set and the program is run here; an UpcastException from this step skips
      // the preamble and is flushed to the logger below.
      initializeBasic(upCastDefaultUPLCode, tContext);
      
      getProgressMeter().setStatusText("running UPL (" + getModuleInstanceNameUser() + ")");
      
      try
        {
        setModuleResult(getUPLRunner().runPreamble(tContext));
        }
      catch (UPLException ex)
        {
        // A failing preamble does not stop the pipeline: message -158 is issued and the module
        // result becomes a UPLVoid.
        issueMessage(-158, new Object[] { ex.toString() });
        setModuleResult(new UPLVoid("Exception occurred in main."));
        }
      
      return tResult;
      }
    catch (UpcastException ex)
      {
      // show log entries
      ex.flushToLogger(getLogger());
      }
    catch (Exception ex)
      { 
      ex.printStackTrace();
      (new UpcastException(ex)).flushToLogger(getLogger());
      }
    
    // Every path, including both exception handlers, returns CONTINUE, so errors in the UPL
    // program never terminate the pipeline.
    return AbstractComponent.ExecutionResult.CONTINUE;
    }
  
  private UPLProcessorUI editorUISingleton = null;
  
  /**
   * The editor is built on the first call and the same instance is returned afterwards, whatever
   * frame is passed later.
   */
  public JComponent getEditorUI(Frame inMainFrame)
    {
    if (editorUISingleton == null)
      editorUISingleton = new UPLProcessorUI(inMainFrame, this);

    return editorUISingleton;
    }
  
  public void readCurrentUIValues()
    {
    super.readCurrentUIValues();
    editorUISingleton.readCurrentUIValues();
    }
  
  public void storeCurrentUIValues()
    {
    super.storeCurrentUIValues();
    editorUISingleton.storeCurrentUIValues();
    }
  
  }
