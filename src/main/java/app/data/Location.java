package app.data;

/**
 * Plain mutable holder; fields are public and never checked.
 */
public class Location
{
  public int chapter;
  public int line;
  public int verse;

  public Location(int id, int chapter, int verse, int line)
  {
    this.chapter = chapter;
    this.verse = verse;
    this.line = line;
  }
}
