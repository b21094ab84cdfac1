package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

/**
 * A link to a topic of a title, with an optional anchor and section. A url may carry the
 * "artinart:" or "popup:" protocol; the protocol is noted and dropped from the url.
 */
public abstract class Reference extends Data
{
  protected static final String PROTOCOL_ARTINART = "artinart:";
  protected static final String PROTOCOL_POPUP = "popup:";

  protected Topic topic;
  protected String topicUrl;
  protected String anchor;
  /** The section ordinal, or -1 while it is not known. */
  protected int section = -1;

  private boolean artInArt;
  private boolean popup;

  protected Reference()
  {
  }

  /**
   * Splits off the "#anchor" and resolves the rest against baseUrl, which may be null. An empty
   * url names the base topic itself, and "artinart:" urls are not resolved.
   */
  protected Reference(String url, String baseUrl)
  {
    if (url.startsWith(PROTOCOL_ARTINART))
    {
      artInArt = true;
      url = url.substring(PROTOCOL_ARTINART.length());
      baseUrl = null;
    }
    else if (url.startsWith(PROTOCOL_POPUP))
    {
      popup = true;
      url = url.substring(PROTOCOL_POPUP.length());
    }

    String anchorName = null;
    int pos = url.indexOf('#');
    if (pos >= 0)
    {
      anchorName = url.substring(pos + 1);
      url = url.substring(0, pos);
    }

    parseTopicUrl(resolve(url, baseUrl));
    if (anchorName != null && anchorName.length() > 0)
    {
      parseAnchor(anchorName);
    }
    initDone(INIT_URL | INIT_ANCHOR);
  }

  /**
   * Joins url to the folder of baseUrl and folds each "folder/../" away; a "../" that climbs
   * above the first folder stays.
   */
  private static String resolve(String url, String baseUrl)
  {
    if (baseUrl == null)
    {
      return url;
    }
    int pos = baseUrl.indexOf('#');
    if (pos >= 0)
    {
      baseUrl = baseUrl.substring(0, pos);
    }
    if (url.length() == 0)
    {
      return baseUrl;
    }
    if (url.indexOf(':') >= 0 || url.startsWith("/"))
    {
      return url;
    }
    String s = baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1) + url;
    while ((pos = s.indexOf("/../")) > 0)
    {
      int start = s.lastIndexOf('/', pos - 1) + 1;
      if (s.substring(start, pos).equals(".."))
      {
        break;
      }
      s = s.substring(0, start) + s.substring(pos + 4);
    }
    return s;
  }

  public abstract Title getTitle();

  /** An id for the referenced topic, unique within its title. */
  public abstract Object getId();

  public Topic getTopic()
  {
    checkInit(INIT_TOPIC);
    return topic;
  }

  public String getTopicUrl()
  {
    checkInit(INIT_URL);
    return topicUrl;
  }

  public String getAnchor()
  {
    checkInit(INIT_ANCHOR);
    return anchor;
  }

  public boolean hasAnchor()
  {
    return getAnchor() != null;
  }

  /** The topic url followed by "#anchor" when there is an anchor, without any protocol. */
  public String getUrl()
  {
    String url = getTopicUrl();
    return hasAnchor() ? url + "#" + anchor : url;
  }

  /** The section ordinal, or defaultSection when it is not known. */
  public int getSection(int defaultSection)
  {
    checkInit(INIT_URL);
    return section >= 0 ? section : defaultSection;
  }

  /**
   * A reference to the given section of the same topic. A negative section, or the section this
   * reference already has, gives this reference.
   */
  public Reference adjustFor(int newSection)
  {
    if (newSection < 0 || newSection == getSection(-1))
    {
      return this;
    }
    Reference ref = getTitle().createReference(getSectionUrl(getTopicUrl(), newSection), null);
    ref.section = newSection;
    return ref;
  }

  public boolean isArtInArt()
  {
    return artInArt;
  }

  public boolean isPopup()
  {
    return popup;
  }

  /** The url of the given section of the topic at url. */
  protected String getSectionUrl(String url, int section)
  {
    return url;
  }

  protected abstract void parseTopicUrl(String url);

  protected abstract void parseAnchor(String anchor);
}
