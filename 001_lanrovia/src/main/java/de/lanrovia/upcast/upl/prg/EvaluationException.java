package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.util.log.LogEvent;

/**
 * An error found while a UPL program works on the document or its definitions; with a symbol, the
 * message starts with the symbol's source position.
 */
public class EvaluationException extends UPLEvalException
{
  public EvaluationException(String message)
  {
    super(message);
  }

  public EvaluationException(String message, int exceptionKind)
  {
    super(message, exceptionKind);
  }

  public EvaluationException(LogEvent event)
  {
    super(event);
  }

  public EvaluationException(int exceptionKind, UPLSymbol symbol, String message)
  {
    super((symbol == null ? "" : symbol.getPosition() + ": ") + message, exceptionKind);
  }
}
