/*
 * A named span of the text, given by start and end numbers.
 */
package app.data;

public interface Reference
{
  public String getName();
  public int getStart();
  public int getEnd();
}
