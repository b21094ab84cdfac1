package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

/**
 * The group that holds every CME title.
 */
class CMETitleGroup extends TitleGroup
{
  CMETitleGroup()
  {
    super(TitleManager.CME_STAT);
  }
}
