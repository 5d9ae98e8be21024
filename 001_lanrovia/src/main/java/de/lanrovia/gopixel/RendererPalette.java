package de.lanrovia.gopixel;

/**
 * This class is to make an Palette for the Windows Metafile Renderer 
 * available.
 */
public class RendererPalette extends DrawingTool
{
}
