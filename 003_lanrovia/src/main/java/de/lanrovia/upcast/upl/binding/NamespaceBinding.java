package de.lanrovia.upcast.upl.binding;

/**
 * The declaration that bound a namespace prefix (kept per prefix by NamespaceManager).
 */
public interface NamespaceBinding {
}
