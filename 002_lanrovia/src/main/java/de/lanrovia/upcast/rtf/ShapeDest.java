/*
 * Field handler for shape fields that builds no element. Its convert ignores its argument and only
 * returns the code 8.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;

public class ShapeDest extends RtfFieldHandler
{
  public ShapeDest(RtfField field,
                   RtfImporter conversionModule,
                   String fileName,
                   String product)
  {
    super(field, conversionModule, fileName, product);
  }


  @Override
  public int convert(DomHelper properties)
  {
    return 8;

  }
}
