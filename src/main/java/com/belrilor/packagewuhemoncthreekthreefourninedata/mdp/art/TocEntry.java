package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

/**
 * An entry in a table-of-contents.
 */
public abstract class TocEntry extends Data
{
  protected TocEntry    parent;
  protected TocEntry[]  children;
  protected Reference   reference;
  protected int         ordinal;

  protected TocEntry(TocEntry parent)
  {
    this.parent = parent;
  }

  /**
   * Gets the parent of this table-of-contents entry.
   *
   * @return the parent of this table-of-contents entry.
   */
  public TocEntry getParent()
  {
    return parent;
  }

  /**
   * Gets the path from the root to this table-of-contents entry.
   *
   * @return the path from the root to this table-of-contents entry.
   */
  public TocEntry[] getPath()
  {
    return getPath(1);
  }

  /**
   * depth counts the entries from the original caller up to this one. The root allocates the final
   * array and each level fills slot length - depth. For root→A→B, B calls A.getPath(2), which
   * calls root.getPath(3): root goes to 0, A to 3-2=1 and B to 3-1=2.
   */
  private TocEntry[] getPath(int depth)
  {
    TocEntry[]	path;

    // An unloaded entry has a null parent, so it reports itself as root here.
    if (isRoot())
    {
      path = new TocEntry[depth];
      path[0] = this;
    }
    else
    {
      path = getParent().getPath(depth+1);
      path[path.length - depth] = this;
    }
    return path;
  }

  /**
   * Gets the ordinal number of this table-of-contents entry under its parent.
   *
   * @return the ordinal number of this table-of-contents entry under its
   *         parent.
   */
  public int getOrdinal()
  {
    checkInit(INIT_ORDINAL);
    return ordinal;
  }

  /**
   * Gets the link to the topic behind this table-of-contents entry.
   *
   * @return the link to the topic behind this table-of-contents entry.
   */
  public Reference getReference()
  {
    checkInit(INIT_REFERENCES);
    return reference;
  }

  /**
   * Tells whether this table-of-contents entry has a reference to a topic.
   *
   * @return true if this table-of-contents entry has a reference to a topic,
   *         else false.
   */
  public boolean hasReference()
  {
    checkInit(INIT_REFERENCES);
    return reference != null;
  }

  /**
   * Tells whether this table-of-contents entry is the root node.
   *
   * @return true if this table-of-contents entry is the root node, else false.
   */
  public boolean isRoot()
  {
    return parent == null;
  }

  /**
   * Tells whether this table-of-contents entry has children.
   *
   * @return true if this table-of-contents entry has children, else false.
   */
  public boolean hasChildren()
  {
    checkInit(INIT_CHILDREN);
    return children != null && children.length > 0;
  }

  /**
   * Gets the list of children for this table-of-contents entry.
   *
   * @return the list of children for this table-of-contents entry.
   */
  public TocEntry[] getChildren()
  {
    checkInit(INIT_CHILDREN);
    return children;
  }

  /**
   * Gets the list of all children under this table-of-contents entry and the
   * children of all children.
   *
   * @return the list of all children under this table-of-contents entry and the
   * children of all children.
   */
  public TocEntry[] getAllChildren()
  {
    // Returns the same children array as getChildren, but only after checkInit(INIT_ALLCHILDREN).
    checkInit(INIT_ALLCHILDREN);
    return children;
  }

  /**
   * Gets the specified child.
   *
   * @param  index  the index of the specified child.
   * @return the specified child, or null if the index is invalid.
   */
  public TocEntry getChild(int index)
  {
    checkInit(INIT_CHILDREN);
    // Out-of-range indexes, negative or too large, return null instead of throwing.
    return index >= 0 && index < children.length ? children[index] : null;
  }

  /**
   * Gets the specified child's index
   *
   * @param  child  the specified child.
   * @return the specified child's index, or -1 if the child is null or
   *         invalid.
   */
  public int getChildIndex(TocEntry child)
  {
    checkInit(INIT_CHILDREN);
    // Compares by identity and returns -1 when the child is not present.
    for (int i = children.length - 1; i >= 0; i--)
    {
      if (children[i] == child)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Gets the table-of-contents containing this entry.
   *
   * @return the table-of-contents containing this entry.
   */
  public abstract Toc getToc();

  /**
   * Clears parent, reference and the whole subtree. After this call, isRoot returns true and
   * hasChildren returns false.
   */
  protected void unload()
  {
    super.unload();

    this.parent = null;
    this.reference = null;
    if (children != null)
    {
      int numChildren = children.length;
      for (int i = 0; i < numChildren; i++)
      {
        children[i].unload();
      }
      children = null;
    }
  }
}
