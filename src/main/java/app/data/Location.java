/*
 * Mutable holder that pins a spot in the text by massechet, chapter and mishna.
 */
package app.data;

public class Location
{
  public int massechetId;
  public int mishnaNum;
  public int perekNum;

  public Location(int id, int massechetId, int perekNum, int mishnaNum)
  {
    this.massechetId = massechetId;
    this.perekNum = perekNum;
    this.mishnaNum = mishnaNum;
  }
}
