/*
 * Checked exception for data failures; it carries no message or cause.
 */
package app.data;

public class DataException extends Exception
{
  public DataException()
  {
  }
}
