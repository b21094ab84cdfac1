/*
 * Keeps the CME units in lazily initialized Data state and produces the XML of pending answers for
 * submission. When the title list changes, it merges in units built from the control topics of CME
 * titles. Subclasses provide persistence (commit, loadTitleInfo, storeTitleInfo) and unit
 * creation. getCMEUnits triggers loading through checkInit(INIT_UNITS) until setCMEUnits marks the
 * units done. titleListChanged commits the merged units and then records the current CME titles,
 * so unchanged titles are skipped the next time the list changes.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

import java.util.Vector;

/**
 * Holds the CME units. When the title list changes, the control topics of each new or changed CME
 * title become units; the units are kept by commit.
 */
public abstract class CMEManager extends Data implements TitleListListener
{
  private CMEUnit[] units;

  public CMEUnit[] getCMEUnits()
  {
    // This triggers the subclass's lazy load when the units are not yet initialized, and returns
    // the stored array itself.
    checkInit(INIT_UNITS);
    return units;
  }

  protected void setCMEUnits(CMEUnit[] units)
  {
    this.units = units;
    // Marking INIT_UNITS done stops later checkInit calls from reloading over these units.
    initDone(INIT_UNITS);
  }

  /** The unit with the given id, or null. */
  public CMEUnit getCMEUnit(String id)
  {
    CMEUnit[] list = getCMEUnits();
    for (int i = 0; i < list.length; i++)
    {
      // id is dereferenced here, so a null id must not be passed; a unit whose own id is null
      // never matches.
      if (id.equals(list[i].id))
      {
        return list[i];
      }
    }
    return null;
  }

  /** Tells whether a unit has answers to send. */
  public boolean needsSubmitting()
  {
    CMEUnit[] list = getCMEUnits();
    for (int i = 0; i < list.length; i++)
    {
      // A unit counts only when it allows submitting and holds at least one answer;
      // getSubmittalXml filters units by the same test.
      if (list[i].canSubmit() && !list[i].answers.isEmpty())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The answers of the units that have answers to send, as the XML the server stores.
   */
  public String getSubmittalXml(String user, String customerId)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    sb.append("<CMEResponses>\n  <Email>");
    sb.append(escapeXml(user));
    sb.append("</Email>\n  <CustomerID>");
    sb.append(escapeXml(customerId));
    sb.append("</CustomerID>\n");
    CMEUnit[] list = getCMEUnits();
    for (int i = 0; i < list.length; i++)
    {
      CMEUnit unit = list[i];
      if (!unit.canSubmit() || unit.answers.isEmpty())
      {
        continue;
      }
      sb.append("  <unit id=\"").append(escapeXml(unit.id));
      sb.append("\" docid=\"").append(escapeXml(unit.documentId)).append("\">\n");
      for (int j = 0, n = unit.answers.size(); j < n; j++)
      {
        CMEAnswer answer = (CMEAnswer)unit.answers.elementAt(j);
        sb.append("    <answer type=\"").append(answer.getType());
        sb.append("\" sequence=\"").append(answer.getSequence());
        sb.append("\" options=\"");
        int[] options = answer.getOptions();
        // Null options produce an empty attribute; options {1, 3} produce "1,3".
        for (int k = 0; options != null && k < options.length; k++)
        {
          sb.append(k > 0 ? "," : "").append(options[k]);
        }
        sb.append("\" correct=\"").append(answer.isCorrect()).append("\">");
        sb.append(escapeXml(answer.getText())).append("</answer>\n");
      }
      sb.append("  </unit>\n");
    }
    sb.append("</CMEResponses>");
    return sb.toString();
  }

  /**
   * Escapes the four characters that would break element text or a double-quoted attribute. A null
   * value becomes an empty string, so a missing user or customer id yields an empty element.
   */
  static String escapeXml(String value)
  {
    if (value == null)
    {
      return "";
    }
    StringBuffer out = new StringBuffer();
    for (int i = 0, n = value.length(); i < n; i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Builds units from the control topics of the CME titles not met before, or changed since, then
   * commits the units and records the CME titles.
   */
  public void titleListChanged()
  {
    Title[] titles = TitleManager.getInstance().getTitles();
    // These are the CME titles, with id, version and release time, that storeTitleInfo recorded on
    // the previous run.
    CMETitleInfo[] known = loadTitleInfo();
    CMEUnit[] current = getCMEUnits();
    Vector list = new Vector();
    // Existing units go in first. A rebuilt unit whose id is already present is then dropped, and
    // the existing unit keeps its answers.
    for (int i = 0; i < current.length; i++)
    {
      list.addElement(current[i]);
    }
    Vector cmeTitles = new Vector();
    for (int i = 0; i < titles.length; i++)
    {
      Title title = titles[i];
      if (!title.isCmeTitle())
      {
        continue;
      }
      // Every current CME title is recorded, known or not, so the stored info reflects the whole
      // current list.
      cmeTitles.addElement(title);
      // A title is skipped only when its id, version and release time all match a recorded title;
      // for example, a new release time alone causes its units to be rebuilt.
      if (isKnown(title, known))
      {
        continue;
      }
      // A failing title is logged and skipped; units already added from its earlier control topics
      // stay in the list.
      try
      {
        Topic[] controlTopics = title.getTopics(CMEUnit.KEY_TOPIC_TYPE, CMEUnit.VALUE_CONTROL);
        for (int j = 0; controlTopics != null && j < controlTopics.length; j++)
        {
          CMEUnit unit = createCmeUnit(controlTopics[j]);
          if (!contains(list, unit.id))
          {
            list.addElement(unit);
          }
        }
      }
      catch (Exception e)
      {
        System.out.println("CMEManager.titleListChanged: " + e);
      }
    }
    CMEUnit[] newUnits = new CMEUnit[list.size()];
    list.copyInto(newUnits);
    // The merged units are installed before commit, so commit writes the merged list.
    setCMEUnits(newUnits);
    commit();

    Title[] cmeList = new Title[cmeTitles.size()];
    cmeTitles.copyInto(cmeList);
    // Title info is stored whatever commit returned, because its boolean result is not checked.
    storeTitleInfo(cmeList);
  }

  private static boolean isKnown(Title title, CMETitleInfo[] known)
  {
    for (int i = 0; i < known.length; i++)
    {
      CMETitleInfo info = known[i];
      // The stored version is compared with a Version built from the title's version.
      if (info.getDocumentId().equals(title.getDocumentId())
        && info.getVersion().equals(new Version(title.getVersion()))
        && info.getReleaseTime().equals(title.getReleaseTime()))
      {
        return true;
      }
    }
    return false;
  }

  private static boolean contains(Vector units, String id)
  {
    for (int i = 0, n = units.size(); i < n; i++)
    {
      String unitId = ((CMEUnit)units.elementAt(i)).id;
      // A unit with a null id never matches, so every unit created with a null id gets added.
      if (unitId != null && unitId.equals(id))
      {
        return true;
      }
    }
    return false;
  }

  /** Writes the units; true when they were kept. */
  public abstract boolean commit();

  protected abstract CMEUnit createCmeUnit(Topic controlTopic);

  protected abstract CMETitleInfo[] loadTitleInfo();

  protected abstract void storeTitleInfo(Title[] titles);
}
