package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

/**
 * A list of named entries of a title, such as an index or a table of contents.
 */
public abstract class Container extends Data
{
  protected int count;

  /**
   * Gets the number of entries.
   */
  public int getCount()
  {
    checkInit(INIT_COUNT);
    return count;
  }

  /**
   * Gets the title this container belongs to.
   */
  public abstract Title getTitle();

  /**
   * Gets the ordinal of the entry with the given name, or -1 if there is none.
   */
  public abstract int ordinalOf(String name);
}
