/*
 * Registers its own ActCMEManager as a title-list listener when constructed, so that CME manager
 * follows title-list changes and is the one getCmeManager returns.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.CMEManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;

public final class ActTitleManager extends TitleManager 
{
    private ActCMEManager cmeManager = new ActCMEManager();
    
    public ActTitleManager()
    {
        addTitleListListener(cmeManager);
    }
    
    public CMEManager getCmeManager() { 
        return cmeManager; 
    }
}
