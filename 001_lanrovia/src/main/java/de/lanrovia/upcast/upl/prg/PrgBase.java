package de.lanrovia.upcast.upl.prg;

import de.lanrovia.util.common.BaseElement;

/**
 * Common abstract base for UPL program nodes. It adds nothing to BaseElement.
 */
public abstract class PrgBase extends BaseElement {

}
