package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

import java.util.Date;

/**
 * The version and release time of a CME title whose units were already built, so that the units
 * are built again only when the title changes.
 */
public class CMETitleInfo
{
  private String documentId;
  private Version version;
  private Date releaseTime;

  public CMETitleInfo(String documentId, Version version, Date releaseTime)
  {
    this.documentId = documentId;
    this.version = version;
    this.releaseTime = releaseTime;
  }

  public String getDocumentId()
  {
    return documentId;
  }

  public Version getVersion()
  {
    return version;
  }

  public Date getReleaseTime()
  {
    return releaseTime;
  }
}
