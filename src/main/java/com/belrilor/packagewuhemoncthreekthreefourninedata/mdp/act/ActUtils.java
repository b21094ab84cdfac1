package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.TEAV;

import java.io.UnsupportedEncodingException;

public class ActUtils
{
	public static final String ACT_SUFFIX = ".act";
	public static final String IDX_SUFFIX = ".idx";
	public static final String TITLE_SUFFIX = ".ttl";
	public static final String TAG_SUFFIX = ".tag";
	public static final String TOC_SUFFIX = ".toc";
	public static final String ATTR_SUFFIX = ".atr";
	public static final String CFG_SUFFIX = ".cfg";

    private static final String controlString = "\u0000(c) Acmesoft 02";
    
    public static final String[] TITLE_SUFFIXES = { CFG_SUFFIX, ACT_SUFFIX, IDX_SUFFIX,
        TITLE_SUFFIX, TAG_SUFFIX, TOC_SUFFIX, ATTR_SUFFIX, ".htm", ".gif", ".lst", ".dat", ".out" };
    
    public static final String[] CATEGORY_SUFFIXES = { ".000", ".drg", ".fct", ".icd", ".cmp", ".prc", 
        ".dir", ".cal", ".clc", ".dic" };
	
    public static boolean isControlValid(String userId, byte[] control)
    {
        try {
            TEAV caOpen = new TEAV(getControlStringKey(userId));
            
            byte[] decrypted = caOpen.encode(controlString.getBytes("ISO-8859-1"));
            if (decrypted.length == control.length) {
                for(int i = 0; i < control.length; i++) {
                    if (control[i] != decrypted[i]) 
                        return false;
                }
                return true;
            }
        }
        catch(UnsupportedEncodingException e) {
        }
        
        return false;
    }
    
    /**
     * Generates the key used to encrypt the control string.
     */
    private static final byte[] getControlStringKey(String userId)
    {
        char[] c = userId.toCharArray();
        byte[] ccsk = new byte[16];

        for(int i = 0, ii = 0, j = 0; i < ccsk.length; i++) {
            if (ii >= c.length) {
                ii = 0;
                j += 'a';
            }
            ccsk[i] = (byte)(c[ii++] + j);
        }
        
        return ccsk;
    }
}
