package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ArraysImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ComparatorImpl;

import java.util.Vector;

/**
 * To load, access and search titles.
 */
public abstract class TitleManager
{
  /**
   * All titles category.
   */
  static private final TitleCategory CATEGORY_ALL =
    new TitleCategory("kall", "all");
    
  /**
   * General category used for title categories that have no known category.
   */
  public static final TitleCategory CATEGORY_GENERAL =
    new TitleCategory("k000", "misc");
    
  /**
   * Group name to identify titles that are actually CME titles.
   */
  public static final String CME_STAT = "CME STAT";
    
  /** Singleton instance of the <code>TitleManager</code>. */
  static private TitleManager titleManager;

  /** Single <code>TrackingManager</code> for all <code>TitleManager</code>s. */
  static private TrackingManager trackingManager;

  /**
   * CATEGORY_ALL and CATEGORY_GENERAL are the same objects as the static fields, so the identity
   * checks against CATEGORY_ALL below match the entry callers get from here. Display names repeat,
   * for example "tools" and "coding", so getCategory looks entries up by id and not by name.
   */
  private TitleCategory[]      categories = 
  {
    CATEGORY_ALL,
    new TitleCategory("kfct", "clinical"),
    new TitleCategory("kdrg", "drugs"),
    CATEGORY_GENERAL,  //==k000==
    new TitleCategory("kcmp", "tools"), //compendia
    new TitleCategory("kprc", "coding"), //procedural coding
    new TitleCategory("kdir", "411"),
    new TitleCategory("kcal", "tools"),  
    new TitleCategory("klab", "lab"),
    new TitleCategory("kclc", "tools"),  
    new TitleCategory("kicd", "coding"), //diagnostic coding
    new TitleCategory("kdic", "dictionary")  
  };
  
  /**
   * Holds each distinct category reached by a title or group during initializeTitles, sorted by
   * display name. It stays null until initializeTitles has run.
   */
  private TitleCategory[] installedCategories;
  private TitleGroup[]         titleGroups;
  /**
   * The subset of titleGroups whose isInstalled() was true when initializeTitles last ran, sorted
   * by display name.
   */
  private TitleGroup[]         linkGroups;
  private Title[]              titles;
  private Vector                listeners = new Vector();

  /**
   * Gets the singleton instance of <code>TitleManager</code>.
   *
   * @return the singleton instance of <code>TitleManager</code>.
   */
  static public TitleManager getInstance()
  {
    return getInstance(true);
  }
  
  /**
   * Creates the single instance on first call. When initialize is false, titles, groups and
   * categories stay null until initializeTitles runs through titleListChanged. titleManager is
   * assigned before initializeTitles runs, so if that step throws, later calls return the instance
   * without retrying.
   */
  static protected TitleManager getInstance(boolean initialize)
  {
    if (titleManager == null)
    {
      try
      {
        Class cls = Class.forName(
          "com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act.ActTitleManager");
        titleManager = (TitleManager)cls.newInstance();
        if (initialize)
        {
          titleManager.initializeTitles();
        }
      }
      catch (Exception ex)
      {
        // Any failure, such as the class not loading, the cast or initialization, is printed and
        // rethrown unchecked.
        System.out.println(ex);
        throw new RuntimeException(
          "Internal error: Cannot instantiate TitleManager: " + ex);
      }
    }
    return titleManager;
  }

  /** You cannot instantiate <code>TitleManager</code> directly. */
  protected TitleManager()
  {
    // Every construction replaces the shared static, so getTrackingManager returns the one made by
    // the most recently constructed TitleManager.
    trackingManager = new TrackingManager();
  }

  /**
   * Initializes the title list.
   */
  private void initializeTitles()
  {
    System.out.println("INITIALIZING TITLES");
    DataSource ds = DataSource.getInstance();
    // Titles are sorted before grouping, so titles are visited in case-insensitive display-name
    // order.
    titles    = ds.listTitles();
    sort(titles);
    
    Vector  groups     = new Vector();
    Vector  groupCategories = new Vector();
    Title   title;
    String  groupName;
    TitleGroup  group;
    TitleCategory category;
    
    // All CME titles are represented by the CME STAT group.
    groups.addElement(new CMETitleGroup());
    
    for (int i = 0; i < titles.length; i++)
    {
      title     = titles[i];
      
      // Get the group name so we know where to place the title.
      groupName = getGroupName(title);

      // If this title does not have a group name, it is treated as a group
      // in itself, which makes it easier to process during a link operation.
      if (groupName == null)
      {
        groups.addElement(new TitleGroup(title));
        category = title.getCategory();
      }
      else
      {
        group       = null;
        // Linear, case-sensitive name search over every group created so far, including the
        // single-title groups.
        for (int j = 0; j < groups.size() && group == null; j++)
        {
          if (groupName.equals(
            ((TitleGroup)groups.elementAt(j)).getDisplayName()))
          {
            group = (TitleGroup)groups.elementAt(j);
          }
        }
        
        // If the title group does not already exist, we need to create
        // it first.
        if (group == null)
        {
          group = new TitleGroup(groupName);
          groups.addElement(group);
        }
        
        // Add the title to the group.
        group.addTitle(title);
        category = group.getCategory();
      }

      // contains uses equals, so each category is recorded once even when many titles share it.
      if (!groupCategories.contains(category))
      {
        groupCategories.addElement(category);
      }
    }
    
    // Preserve all groups in a performance array and sort it.
    titleGroups = new TitleGroup[groups.size()];
    groups.copyInto(titleGroups);
    // The copy is sorted while groups keeps insertion order. This array also includes groups that
    // are not installed.
    sort(titleGroups);
    
    // Strip down the vector to include only installed groups.
    for (int i = groups.size()-1; i >= 0; i--)
    {
      group = (TitleGroup)groups.elementAt(i);
      if (!group.isInstalled())
      {
        groups.removeElementAt(i);
      }
    }
    
    // Preserve link groups in a separate performance array and sort it.
    linkGroups = new TitleGroup[groups.size()];
    groups.copyInto(linkGroups);
    sort(linkGroups);

    // Preserve categories in a performance array and sort it.
    installedCategories = new TitleCategory[groupCategories.size()];
    groupCategories.copyInto(installedCategories);
    sort(installedCategories);
    System.out.println("DONE INITIALIZING TITLES");
  }

  /**
   * Sorts the specified list by title name.
   *
   * @param list  the list to sort.
   */
  private void sort(Object[] list)
  {
    // Every element is cast to Data, so each list passed here must hold only Data with a non-null
    // display name. Names that differ only in case compare as equal.
    ArraysImpl.sort(list, new ComparatorImpl()
    {
      public int compare(Object left, Object right)
      {
        // All comparisons are case-insensitive.
        String leftName  = ((Data)left).getDisplayName().toLowerCase();
        return leftName.compareTo(((Data)right).getDisplayName().toLowerCase());
      }
    });
  }

  /**
   * Gets the single TrackingManager instance for all TitleManagers.
   *
   * @return the TrackingManager.
   */
  public TrackingManager getTrackingManager()
  {
    return trackingManager;
  }

  /**
   * Adds the specified listener to the list of <code>TitleListListener</code>
   * objects.
   *
   * @param  l  the <code>TitleListListener</code> to add.
   */
  public void addTitleListListener(final TitleListListener l)
  {
    // A listener that is equal to one already registered is ignored, so each listener is notified
    // once per change.
    if (!listeners.contains(l))
    {
      listeners.addElement(l);
    }
  }

  /**
   * Removes the specified listener from the list of <code>TitleListListener
   * </code> objects.
   *
   * @param  l  the <code>TitleListListener</code> to remove.
   */
  public void removeTitleListListener(final TitleListListener l)
  {
    listeners.removeElement(l);
  }

  /**
   * Notifies listeners that the list of titles has changed.
   */
  protected void titleListChanged()
  {
    // Rebuilds every array before notifying, so listeners that query the manager see the new
    // lists.
    initializeTitles();
    
    int n = listeners.size();
    for (int i = 0; i < n; i++)
    {
      ((TitleListListener)listeners.elementAt(i)).titleListChanged();
    }
  }

  /**
   * Gets the list of titles.
   *
   * @return the list of titles.
   */
  public Title[] getTitles()
  {
    // Returns the internal array itself, so changes made by the caller are visible to the manager.
    return titles;
  }

  /**
   * Gets the title with the specified document id.
   *
   * @param documentId  the document id of the title to get.
   * @return the requested title, or null if no title was found.
   */
  public Title getTitle(String documentId)
  {
    Title title;
    for (int i = 0; i < titles.length; i++)
    {
      title = titles[i];
      if (title.getDocumentId().equals(documentId))
      {
        return title;
      }
    }
    return null;
  }

  /**
   * Tells whether the specified title exists in the list of titles.
   *
   * @param title  the title to look for.
   * @return true if the title was found, else false.
   */
  public boolean containsTitle(Title title)
  {
    for (int i = 0; i < titles.length; i++)
    {
      // Compares by identity, so a different Title object with the same document id is reported as
      // absent.
      if (titles[i] == title)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets the list of categories.
   *
   * @return the list of categories.
   */
  public TitleCategory[] getCategories()
  {
    return categories;
  }

  /**
   * Gets the list of installed categories.
   *
   * @return the list of categories.
   */
  public TitleCategory[] getInstalledCategories()
  {
    return installedCategories;
  }

  /**
   * Gets the requested category.
   *
   * @param  categoryId  the id of the category to get.
   * @return the requested category, or null if none was found.
   */
  public TitleCategory getCategory(String categoryId)
  {
    for (int i = 0; i < categories.length; i++)
    {
      if (categories[i].getId().equals(categoryId))
      {
        return categories[i];
      }
    }
    return null;
  }

  /**
   * Gets a list of downloaded titles by category.
   *
   * @param  category  the category by which to filter.
   * @return a list of downloaded titles by category.
   */
  public Title[] getTitlesByCategory(TitleCategory category)
  {
    // CATEGORY_ALL is private, so callers reach this branch only with the instance returned by
    // getCategories or getCategory("kall").
    if (category == CATEGORY_ALL)
    {
      return getTitles();
    }
    else
    {
      Vector list = new Vector();
      Title  title;
      for (int i = 0; i < titles.length; i++)
      {
        title = titles[i];
        // Titles hold the manager's own category instances, so they match by identity.
        if (title.getCategory() == category)
        {
          list.addElement(title);
        }
      }
      Title[] result = new Title[list.size()];
      list.copyInto(result);
      return result;
    }
  }

  /**
   * Gets the list of title groups.
   *
   * @return the list of title groups.
   */
  public TitleGroup[] getTitleGroups()
  {
    return titleGroups;
  }

  /**
   * Tells whether the user can link titles.
   * 
   * @return true if the user can link titles, else false.
   */
  public boolean canLink()
  {
    // We must have at least two different link groups
    return linkGroups.length > 1;
  }

  /**
   * Gets the list of title groups available to link.  This list does not
   * include groups that are not installed.
   *
   * @return the list of title groups.
   */
  public TitleGroup[] getLinkGroups()
  {
    return linkGroups;
  }

  /**
   * Gets the <code>TitleGroup</code> with the specified name.
   *
   * @param groupName  the requested group name.
   * @return the requested <code>TitleGroup</code>.
   */
  public TitleGroup getTitleGroup(String groupName)
  {
    for (int i = 0; i < titleGroups.length; i++)
    {
      if (titleGroups[i].getDisplayName().equals(groupName))
      {
        return titleGroups[i];
      }
    }
    return null;
  }

  /**
   * Gets the <code>TitleGroup</code> with the specified group creator id.
   *
   * @param creatorId  the group creator id.
   * @return the <code>TitleGroup</code> with the specified group creator id.
   */
  public TitleGroup getTitleGroupByCreatorId(String creatorId)
  {
    for (int i = 0; i < titleGroups.length; i++)
    {
      // Called on creatorId, so a null id throws. Groups with a null creator id never match.
      if (creatorId.equals(titleGroups[i].getGroupCreatorId()))
      {
        return titleGroups[i];
      }
    }
    return null;
  }

  public String getGroupName(Title title)
  {
    // A "GroupName" configuration attribute overrides everything. The renames below apply only
    // when it is absent. "ARTbeat" is matched ignoring case, the others exactly. A null result
    // makes the title a group of its own.
    String groupName = title.getConfigurationAttribute("GroupName");
    if (groupName == null)
    {
      groupName = title.getGroup();
      if ("ARTbeat".equalsIgnoreCase(groupName))
      {
        groupName = "MedStream";
      }
      else if ("smARTalerts".equals(groupName))
      {
        groupName = "MedAlert";
      }
      else if ("RxPlan".equals(groupName))
      {
        groupName = "My Plans";
      }
      else if ("CME360".equals(groupName) || title.isCmeTitle())
      {
        groupName = CME_STAT;
      }
    }
    return groupName;
   }

  /**
   * Gets the list of title groups that correspond to the specified category.
   *
   * @param category  the category used to filter titles. If the category is
   *                  <code>CATEGORY_ALL</code>, no filter is performed.
   * @return the list of title groups.
   */
  public TitleGroup[] getTitleGroupsByCategory(TitleCategory category)
  {
    if (category == CATEGORY_ALL)
    {
      return getTitleGroups();
    }
    else
    {
      Vector         list = new Vector();
      TitleGroup titleGroup;
      for (int i = 0; i < titleGroups.length; i++)
      {
        titleGroup = titleGroups[i];
        // Groups are matched by category identity, not by id.
        if (titleGroup.getCategory() == category)
        {
          list.addElement(titleGroup);
        }
      }
      TitleGroup[] result = new TitleGroup[list.size()];
      list.copyInto(result);
      return result;
    }
  }

  /**
   * Gets the list of downloaded title groups that correspond to the specified
   * category.
   *
   * @param category  the category used to filter titles. If the category is
   *                  <code>CATEGORY_ALL</code>, no filter is performed.
   * @return the list of title groups.
   */
  public TitleGroup[] getLinkGroupsByCategory(TitleCategory category)
  {
    if (category == CATEGORY_ALL)
    {
      return getLinkGroups();
    }
    else
    {
      Vector         list = new Vector();
      TitleGroup titleGroup;
      // Scans titleGroups and checks isInstalled at call time, so the result can differ from
      // linkGroups if installation changed since the last initializeTitles.
      for (int i = 0; i < titleGroups.length; i++)
      {
        titleGroup = titleGroups[i];
        if ((titleGroup.getCategory() == category) && titleGroup.isInstalled())
        {
          list.addElement(titleGroup);
        }
      }
      TitleGroup[] result = new TitleGroup[list.size()];
      list.copyInto(result);
      return result;
    }
  }

  /**
   * Returns the resources for the specified title back to the system.
   *
   * @param title  the title whose resources are to be returned.
   */
  public void releaseTitle(Title title)
  {
    if (title != null)
    {
      title.unload();
    }
  }

  /**
   * Returns the resources for all titles to the system.
   */
  public void releaseAllTitles()
  {
    for (int i = 0; i < titles.length; i++)
    {
      releaseTitle(titles[i]);
    }
  }

  /** 
   * Gets the <code>CMEManager</code> associated with this 
   * <code>TitleManager</code>.
   *
   * @return the <code>CMEManager</code> associated with this 
   * <code>TitleManager</code>.
   */
  public abstract CMEManager getCmeManager();
}
