/*
 * Mutable holder for one varietal's parsed fields, filled in directly by VarietalsHandler.
 */
package com.evnora.swirl.lib.varietals;

import java.util.ArrayList;

public class VarietalInfo
{
    public VarietalInfo()
    {
        
    }
    
    public String mName                 = null;
    public String mDescription          = null;
    public String mType                 = null;
    public String mWikipediaArticle     = null;
    public ArrayList<String> mFlavors             = new ArrayList<String>();
    public ArrayList<String> mPairings            = new ArrayList<String>();
    /**
     * Index-aligned with mPairings: entry i is the image for pairing i.
     */
    public ArrayList<String> mPairingImage        = new ArrayList<String>();
}
