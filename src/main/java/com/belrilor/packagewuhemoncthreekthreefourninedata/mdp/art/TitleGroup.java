package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

import java.util.Vector;

/**
 * Titles shown together under one name. A title without a group name forms a group of its own.
 */
public class TitleGroup extends Data
{
  private Vector titles = new Vector();

  /**
   * A group holding only the given title, under the title's name.
   */
  public TitleGroup(Title title)
  {
    this(title.getDisplayName());
    addTitle(title);
  }

  public TitleGroup(String name)
  {
    this.displayName = name;
    initDone(INIT_DISPLAYNAME);
  }

  public void addTitle(Title title)
  {
    titles.addElement(title);
  }

  public Title[] getTitles()
  {
    Title[] result = new Title[titles.size()];
    titles.copyInto(result);
    return result;
  }

  /**
   * Gets the title of a group that holds exactly one, else null.
   */
  public Title getSingleTitle()
  {
    return titles.size() == 1 ? (Title)titles.elementAt(0) : null;
  }

  /**
   * The category of the group's first title: the TitleManager's own instance, so that it can be
   * compared by identity. An empty group is in the general category.
   */
  public TitleCategory getCategory()
  {
    return titles.isEmpty()
      ? TitleManager.CATEGORY_GENERAL : ((Title)titles.elementAt(0)).getCategory();
  }

  /**
   * A group is installed when it holds at least one title.
   */
  public boolean isInstalled()
  {
    return !titles.isEmpty();
  }

  /**
   * The creator id of the group's first title, or null for an empty group.
   */
  public String getGroupCreatorId()
  {
    return titles.isEmpty() ? null : ((Title)titles.elementAt(0)).getCreatorId();
  }

  protected void init(int flag)
  {
    throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + flag);
  }
}
