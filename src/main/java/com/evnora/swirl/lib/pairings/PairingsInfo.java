/*
 * Record of one pairing: a name, a description, and four term lists. The constructor creates the
 * lists empty so that PairingsHandler can append to them without null checks.
 */
package com.evnora.swirl.lib.pairings;

import java.util.ArrayList;

public class PairingsInfo {
    public PairingsInfo() {
        super();
        mName = null;
        mDescription = null;
        mCuisines = new ArrayList<String>();
        mIngredients = new ArrayList<String>();
        mFlavors = new ArrayList<String>();
        mVarietals = new ArrayList<String>();
    }
    public String mName;
    public String mDescription;
    public ArrayList<String> mCuisines;
    public ArrayList<String> mIngredients;
    public ArrayList<String> mFlavors;
    public ArrayList<String> mVarietals;
}
