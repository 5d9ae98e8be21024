package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

/**
* RTFOInserted - Element to handle Inserted revision data.
*
*
*/
public class RTFOInserted
  extends RTFOInline
{ /**
 * Instantiates a new rTFOInserted.
 * @param p_owner a RTFODocument
 * @exception throws a UpcastException if any unexpected error occurs
 */
public RTFOInserted(RTFODocument p_owner)
  throws UpcastException
{ super(p_owner);
}

/**
 * initialize.
 * @exception throws a UpcastException if any unexpected error occurs
 */
@Override
protected void initialize()
  throws UpcastException
{ super.initialize();
}

/**
 * getUserClassName.
 * @return a String
 */
@Override
protected String getUserClassName()
{ return "Inserted";
}

}
