package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

/**
 * A category of titles, such as "kdrg" shown as "drugs". TitleManager holds the one instance of
 * each category, so categories are compared by identity.
 */
public class TitleCategory extends Data
{
  private String id;

  public TitleCategory(String id, String displayName)
  {
    this.id = id;
    this.displayName = displayName;
    initDone(INIT_DISPLAYNAME);
  }

  public String getId()
  {
    return id;
  }

  protected void init(int flag)
  {
    throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + flag);
  }
}
