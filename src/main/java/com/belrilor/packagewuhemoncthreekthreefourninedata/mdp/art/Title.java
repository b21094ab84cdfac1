package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.ProductInfo;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.UnlockCode;

import java.util.Date;
import java.util.Hashtable;

/**
 * A title: a document made of topics, with sections, indices and a table of contents. Each part
 * loads lazily through the INIT_ bits its subclass handles.
 */
public abstract class Title extends Data
{
  /** Group creator id of the CME titles. */
  private static final String CME_CREATOR_ID = "K2GF";

  /**
   * Keys of the predefined attributes, read by getAttribute(int), and their defaults. The
   * messages take the title's name and a date for their %s placeholders. Ids 0 and 1 are unused.
   */
  private static final String[] PREDEF_ATTR_KEYS = new String[]{
    null,
    null,
    "SubscriptionWarning",
    "SubscriptionExpired",
    "SubscriptionPolicy",
    "DataWarning",
    "DataExpired",
    "DataPolicy",
    "StopDataAccess",
    "DataExpiration",
    "PremiumWarning",
    "PremiumExpired"
  };
  private static final String[] PREDEF_ATTR_VALUES = new String[]{
    null,
    null,
    "Your subscription to %s expires on %s.",
    "Your subscription to %s expired on %s.",
    null,
    "The data of %s expires on %s. Please update it.",
    "The data of %s expired on %s.",
    null,
    null,
    null,
    "Your subscription to %s expires on %s.",
    "Your subscription to %s expired on %s. Renew it to open this title again."
  };

  protected String documentId;
  protected String version;
  protected TitleCategory category;
  protected String group;
  protected Hashtable attributes;
  protected Date releaseDate;
  protected Date releaseTime;
  protected int count;
  protected String[] sectionNames;
  protected String[] sectionAbbreviations;
  protected Index[] indices;
  protected Toc toc;

  public String getDocumentId()
  {
    return documentId;
  }

  /** The first four characters of the document id. */
  public String getCreatorId()
  {
    return documentId.substring(0, 4);
  }

  /** The document id after the creator id. */
  public String getTypeId()
  {
    return documentId.substring(4);
  }

  public String getVersion()
  {
    return version;
  }

  /** The group name from the title's configuration, or null. */
  public String getGroup()
  {
    return group;
  }

  public TitleCategory getCategory()
  {
    return category;
  }

  /** A value of the title's configuration, or null. */
  public String getConfigurationAttribute(String name)
  {
    return getAttribute(name, null);
  }

  public String getAttribute(String key, String defaultValue)
  {
    checkInit(INIT_ATTRIBUTES);
    String value;
    if (attributes != null && (value = (String)attributes.get(key)) != null)
    {
      return value;
    }
    return defaultValue;
  }

  /**
   * A predefined attribute, or its default. An unknown id gives null.
   */
  public String getAttribute(int predefAttribute)
  {
    if (predefAttribute < 0 || predefAttribute >= PREDEF_ATTR_KEYS.length
      || PREDEF_ATTR_KEYS[predefAttribute] == null)
    {
      return null;
    }
    return getAttribute(PREDEF_ATTR_KEYS[predefAttribute], PREDEF_ATTR_VALUES[predefAttribute]);
  }

  public boolean isCmeTitle()
  {
    return CME_CREATOR_ID.equals(getCreatorId());
  }

  public Date getReleaseDate()
  {
    checkInit(INIT_RELEASEDATE);
    return releaseDate;
  }

  public Date getReleaseTime()
  {
    checkInit(INIT_RELEASEDATE);
    return releaseTime;
  }

  /** The number of topics. */
  public int getCount()
  {
    checkInit(INIT_COUNT);
    return count;
  }

  public String[] getSectionNames()
  {
    checkInit(INIT_TAGS);
    return sectionNames;
  }

  public String[] getSectionAbbreviations()
  {
    checkInit(INIT_TAGS);
    return sectionAbbreviations;
  }

  /** The number of sections; 0 when the title has none. */
  public int getSectionCount()
  {
    checkInit(INIT_TAGS);
    return sectionNames != null ? sectionNames.length : 0;
  }

  /**
   * The ordinal of the section with the given abbreviation, or -1.
   */
  public int getSectionOrdinal(String abbreviation)
  {
    checkInit(INIT_TAGS);
    if (sectionAbbreviations != null)
    {
      for (int i = 0; i < sectionAbbreviations.length; i++)
      {
        if (sectionAbbreviations[i].equals(abbreviation))
        {
          return i;
        }
      }
    }
    return -1;
  }

  /** The index at the given position, or null outside the visible indices. */
  public Index getIndex(int position)
  {
    checkInit(INIT_INDICES);
    return (position >= 0 && position < indices.length) ? indices[position] : null;
  }

  /** The index with the given name, or null. */
  public Index getIndex(String name)
  {
    checkInit(INIT_INDICES);
    for (int i = 0; i < indices.length; i++)
    {
      if (indices[i] != null && indices[i].getDisplayName().equals(name))
      {
        return indices[i];
      }
    }
    return null;
  }

  public int getIndexCount()
  {
    checkInit(INIT_INDICES);
    return indices.length;
  }

  /** The position of the given index among the visible ones, or -1. */
  public int getIndexPosition(Index index)
  {
    checkInit(INIT_INDICES);
    for (int i = 0; i < indices.length; i++)
    {
      if (indices[i] == index)
      {
        return i;
      }
    }
    return -1;
  }

  public Toc getToc()
  {
    checkInit(INIT_TOC);
    return toc;
  }

  public abstract DataSource getDataSource();

  /**
   * Tries the products of the unlock code on this title. Returns the matching product, or null.
   */
  public abstract ProductInfo unlock(UnlockCode unlock);

  public abstract void lock();

  public abstract boolean isUnlocked();

  /** The topic with the given url, or null. */
  public abstract Topic getTopic(String url);

  /** The topics whose url starts with the given prefix. */
  public abstract Topic[] getTopics(String urlPrefix);

  /** The topics that have the given attribute value. */
  public abstract Topic[] getTopics(String key, String value);

  public abstract Topic getTopic(int ordinal);

  public abstract String getTempUrl();

  /**
   * A reference to the given url, resolved against baseUrl (which may be null).
   */
  public abstract Reference createReference(String url, String baseUrl);

  public abstract boolean isOTAHidden();

  public abstract boolean areNotificationsHidden();

  public abstract boolean isPasswordProtected();

  public abstract boolean isDRMProtected();

  public abstract boolean hasDailyTopic();

  /**
   * Drops the parts that load again on demand: indices, table of contents and sections. The
   * values from the title's configuration stay.
   */
  protected void unload()
  {
    super.unload();
    if (indices != null)
    {
      for (int i = 0; i < indices.length; i++)
      {
        if (indices[i] != null)
        {
          indices[i].unload();
        }
      }
      indices = null;
    }
    if (toc != null)
    {
      toc.unload();
      toc = null;
    }
    sectionNames = null;
    sectionAbbreviations = null;
  }
}
