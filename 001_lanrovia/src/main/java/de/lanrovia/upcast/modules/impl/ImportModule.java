package de.lanrovia.upcast.modules.impl;

/**
 * Marks the modules that import a document whose nodes carry no RTF styles (the XML importers):
 * UPL writes their class attributes as given instead of setting a style of the style table.
 */
public interface ImportModule {
}
