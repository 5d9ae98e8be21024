package de.lanrovia.upcast.rtf;

/**
 * The table information of a node; XNode only stores and returns it.
 */
public class TableInfo {
}
