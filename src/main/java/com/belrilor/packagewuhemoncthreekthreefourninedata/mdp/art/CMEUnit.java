package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

import java.util.Vector;

/**
 * A CME unit: an article, case or title whose questions the user answers for credit. Its values
 * come from the attributes of its control topic. The status is 0 while the unit is open; the
 * server marks it submitted (5), completed (6) or deleted (2).
 */
public abstract class CMEUnit extends Data
{
  /** Attribute keys of a unit's topics. */
  protected static final String KEY_TITLE = "UnitTitle";
  protected static final String KEY_UNIT_ID = "UnitID";
  protected static final String KEY_PROVIDER = "Provider";
  protected static final String KEY_SPECIALTIES = "Specialties";
  protected static final String KEY_UNIT_TYPE = "UnitType";
  protected static final String KEY_TOPIC_TYPE = "TopicType";

  /** Values of KEY_UNIT_TYPE, for the types 0, 1 and 2. */
  protected static final String VALUE_ARTICLE = "Article";
  protected static final String VALUE_CASE = "Case";
  protected static final String VALUE_TITLE = "Title";

  /** KEY_TOPIC_TYPE of the topic that describes a unit. */
  static final String VALUE_CONTROL = "Control";

  protected Topic controlTopic;
  protected String id;
  protected String provider;
  protected String documentId;
  protected String[] specialties;
  protected int type;
  protected int status;
  protected Vector answers = new Vector();

  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  /** Answers are taken and sent until the server has the unit submitted, completed or deleted. */
  public boolean canSubmit()
  {
    return status != 2 && status < 5;
  }

  /** Given answers can be changed only while the unit is open. */
  public boolean canChangeAnswers()
  {
    return status == 0;
  }

  /**
   * A reference to this unit's topic of the given type, found through the title's attributes, or
   * null.
   */
  public Reference getReference(String topicType)
  {
    Title title = TitleManager.getInstance().getTitle(documentId);
    if (title != null && id != null)
    {
      Topic[] topics = title.getTopics(KEY_TOPIC_TYPE, topicType);
      for (int i = 0; topics != null && i < topics.length; i++)
      {
        if (topics[i] != null && topics[i].hasAttribute(KEY_UNIT_ID, id))
        {
          return topics[i].getReference();
        }
      }
    }
    return null;
  }

  /**
   * Records an answer and returns it.
   */
  protected abstract CMEAnswer addAnswer(int type, int sequence, int[] options, String text, boolean correct);
}
