/*
 * Holds one reported difference (its kind, message, location URI and position) and renders it as a
 * single line of text.
 */
package de.lanrovia.util.diff;

/**
 * Represents a difference
 */
public class DiffDesc {

  /**
   * The only constructor overwrites all four defaults with its arguments, so these values never
   * show.
   */
  DiffKind	kind = DiffKind.NO_DIFFERENCE;
  String	differenceMessage = "(unspecified difference)";
  String	uri = "(n/a)";
  String	position = "(n/a)";

  public DiffDesc(DiffKind kind, String differenceMessage, String uri, String position) {
    this.kind = kind;
    this.differenceMessage = differenceMessage;
    this.uri = uri;
    this.position = position;
  }

  public DiffKind getKind() {
    return this.kind;
  }

  public String getURL() {
    return this.uri;
  }

  public String getPosition() {
    return this.position;
  }

  public String getMessage() {
    return this.differenceMessage;
  }

  @Override
  public String toString() {
    return this.getKind().toString() + ": " + this.getMessage() + "  URL=" + this.getURL() + " @ " + this.getPosition();
  }
}
