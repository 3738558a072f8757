package com.fenvenex.utilities.parser.table;

public abstract class absReservedWords
{
  /**
   * Only dbType 0 is mapped; every other value also falls back to the Oracle validator.
   */
  public static absReservedWords getValidator(int dbType)
  {
    absReservedWords w = null;

    switch (dbType)
    {
      case 0 :
        w = new Oracle();
      break;
    }

    if (w == null)
    {
      w = new Oracle();
    } // End of IF statement

    return w;
  } // End of getValidator

  public abstract String  checkReservedColName(String name);

  public abstract String  checkValidTableName(String name);


} // End of absReservedWords
