package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

/**
 * A table of contents.
 */
public abstract class Toc extends Container
{
  protected TocEntry root;

  /**
   * Gets the root entry for this table of contents.
   *
   * @return the root entry for this table of contents.
   */
  public TocEntry getRoot()
  {
    // root is read only after checkInit(INIT_TOC). getRootEntries uses the same value.
    checkInit(INIT_TOC);
    return root;
  }

  /**
   * Gets the entries of the root node.
   *
   * @return the entries of the root node.
   */
  public TocEntry[] getRootEntries()
  {
    checkInit(INIT_TOC);
    return root.getChildren();
  }

  /**
   * Gets all children under the specified table of contents entry.
   *
   * @param entry  the table of contents entry whose children are to be
   *               retrieved.
   */
  protected abstract void getAllChildren(TocEntry entry);

  /**
   * Gets the ordinal of the specified table of contents entry.
   *
   * @param path  the path for which to find the ordinal.
   * @param topicOrdinal  the ordinal of the topic for which to find an
   *        ordinal.
   * @return the ordinal of the specified table of contents entry.
   */
  public abstract int ordinalOf(String path, int topicOrdinal);

  /**
   * The superclass unloads first, then the whole entry tree is unloaded and dropped. A later
   * getRoot sees root as null until it is filled again.
   */
  protected void unload()
  {
    super.unload();

    if (root != null)
    {
      root.unload();
      root = null;
    }
  }
}
