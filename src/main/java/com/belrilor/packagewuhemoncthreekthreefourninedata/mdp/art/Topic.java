package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A basic topic.
 */
public abstract class Topic extends Data
{
  protected Reference[] seeAlsoList;
  protected String url;
  protected Hashtable attributes;
  protected Hashtable keywords;

  /**
   * Gets the URL of this topic.
   *
   * @return the URL of this topic.
   */
  public String getUrl()
  {
    checkInit(INIT_URL);
    return url;
  }

  /**
   * Gets the title that contains this topic.
   *
   * @return the title that contains this topic.
   */
  public abstract Title getTitle();

  /**
   * Gets the reference to this topic.
   *
   * @return the reference to this topic.
   */
  public abstract Reference getReference();

  /**
   * Tells whether this is a locked topic.
   *
   * @return true if this is a locked topic.
   */
  public abstract boolean isLockedTopic();

  /**
   * Tells whether this is a 1-tag topic: an empty topic with a single, empty
   * section.
   *
   * @return true if this is a 1-tag topic: an empty topic with a single, empty
   *         section.
   */
  public abstract boolean isSingleTagTopic();

  /**
   * Tells whether this is empty topic.
   *
   * @return true if this is an empty topic.
   */
  public abstract boolean isEmptyTopic();

  /**
   * Tells whether this is a plain topic: neither a binary, a pattern nor a
   * flowchart topic.
   *
   * @return true if this is a plain topic.
   */
  public boolean isPlainTopic()
  {
    // Only binary, pattern and flowchart count against a plain topic. Encrypted, form-unit and
    // refresh topics can still be plain.
    return !(isBinaryTopic() || isPatternTopic() || isFlowchartTopic());
  }

  /**
   * Tells whether this is a binary topic.
   *
   * @return true if this is a binary topic.
   */
  public abstract boolean isBinaryTopic();

  /**
   * Tells whether this is an encrypted topic.
   *
   * @return true if this is an encrypted topic.
   */
  public abstract boolean isEncryptedTopic();

  /**
   * Tells whether this is a flow chart idiom.
   *
   * @return true if this is a flow chart idiom.
   */
  public abstract boolean isFlowchartTopic();

  /**
   * Tells whether this is a form unit.
   *
   * @return true if this is a form unit.
   */
  public abstract boolean isFormUnitTopic();

  /**
   * Tells whether this is a pattern topic.
   *
   * @return true if this is a pattern topic.
   */
  public abstract boolean isPatternTopic();

  /**
   * Tells whether this is an auto-refresh topic.
   *
   * @return true if this is an auto-refresh topic.
   */
  public abstract boolean isRefreshTopic();

  /**
   * Gets the list of sections in this topic. Returns null if there are no
   * sections.
   *
   * @return the list of sections in this topic. Returns null if there are no
   * sections.
   */
  public abstract String[] getSectionNames();

  /**
   * Gets the list of section abbreviations in this topic. Returns null if there
   * are no sections.
   *
   * @return the list of section abbreviations in this topic. Returns null if
   * there are no sections.
   */
  public abstract String[] getSectionAbbreviations();

  /**
   * Gets the number of sections in this topic. Returns 0 if there are no
   * sections.
   *
   * @return the number of sections in this topic.
   */
  public abstract int getSectionCount();

  /**
   * Gets the content of the section at the specified index.
   */
  public abstract byte[] getSection(int sectionIndex);

  /**
   * Gets the content of the section with the specified abbreviation.
   */
  public abstract byte[] getSection(String sectionAbbreviation);

  /**
   * Gets the list of related topics for this topic. Returns null if there are
   * none.
   *
   * @return the list of related topics for this topic. Returns null if there
   * are none.
   */
  public Reference[] getSeeAlsoList()
  {
    checkInit(INIT_REFERENCES);
    return seeAlsoList;
  }

  /**
   * Tells whether this topic contains a SeeAlso list.
   *
   * @return true if this topic contains a SeeAlso list.
   */
  public abstract boolean hasSeeAlsoList();

  /**
   * Gets the keywords associated with this topic. If there are none, returns
   * null. Not all titles will have keywords.
   *
   * @param category  the category for which to get keywords.
   * @return the keywords associated with this topic. If there are none, returns
   *         null. Not all titles will have keywords.
   */
  public String[] getKeywords(TitleCategory category)
  {
    checkInit(INIT_KEYWORDS);
    // Keywords are keyed by category id. A missing entry returns null, and a null category throws.
    return (String[])keywords.get(category.getId());
  }

   /**
    * Gets the value associated with this topic.
    *
    * @param name  the name of the attribute whose value is to be fetched.
    * @return the value associated with this topic. If there is none, returns
    *         null. Not all topics will have attributes.
    */
  public String getAttribute(String name)
  {
    checkInit(INIT_ATTRIBUTES);
    // The stored value is cast to String, so every attribute value must be a String.
    return (String)attributes.get(name);
  }

  /**
   * Gets the names of all attributes on this topic.
   *
   * @return the names of all attributes on this topic.
   */
  public Enumeration attributeKeys()
  {
    checkInit(INIT_ATTRIBUTES);
    return attributes.keys();
  }

  /**
   * Tells whether this topic has a matching attribute.
   *
   * @param name  the name of the attribute.
   * @param value the value of the attribute.
   * @return true if this topic has a matching attribute, else false.
   */
  public boolean hasAttribute(String name, String value)
  {
    // equalsIgnoreCase is called on value, so a null value throws. A missing attribute gives null,
    // which compares as false.
    return value.equalsIgnoreCase(getAttribute(name));
  }

  /** Opens an <code>InputStream</code> on the content of this topic. */
  public abstract InputStream openInputStream();
}
