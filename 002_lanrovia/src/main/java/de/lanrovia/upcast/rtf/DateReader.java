package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * Reads the date of a \creatim, \revtim, \printim or \buptim group from its \yr, \mo, \dy, \hr,
 * \min and \sec words; a component that does not appear stays 0.
 */
public class DateReader extends RtfDestination {

  protected int year, month, day, hour, minute, second;

  public DateReader(RtfImporter importer) {
    super(importer);
  }

  @Override
  public boolean processToken(RtfToken token) throws UpcastException {
    int value = token.getValue();
    switch (token.getId()) {
      case 4:
        groupDepth++;
        break;
      case 5:
        groupDepth--;
        if (groupDepth < 1) {
          return false;
        }
        break;
      case 100:
        groupDepth = 1;
        break;
      case 173:
        year = value;
        break;
      case 174:
        // Calendar counts months from 0
        month = value - 1;
        break;
      case 175:
        day = value;
        break;
      case 176:
        hour = value;
        break;
      case 177:
        minute = value;
        break;
      case 399:
        second = value;
        break;
    }
    return true;
  }

  /**
   * The date as yyyy-MM-ddTHH:mm:ss, e.g. 2024-03-05T14:30:00.
   */
  public String getText() {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(
        new GregorianCalendar(year, month, day, hour, minute, second).getTime());
  }
}
