package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

/**
 * Told by the TitleManager once its lists have been rebuilt after the set of titles changed.
 */
public interface TitleListListener
{
  void titleListChanged();
}
