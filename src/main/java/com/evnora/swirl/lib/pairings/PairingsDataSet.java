/*
 * Holds the parsed pairings keyed by name, plus four reverse indexes that map each cuisine,
 * flavor, ingredient and varietal term to a pairing. addPairing fills all five maps from one
 * PairingsInfo.
 */
package com.evnora.swirl.lib.pairings;

import java.util.TreeMap;

public class PairingsDataSet {
    public PairingsDataSet() {
        mPairings = new TreeMap<String, PairingsInfo> ();
        mCuisinesIndex = new TreeMap<String, PairingsInfo> ();
        mFlavorsIndex = new TreeMap<String, PairingsInfo> ();
        mIngredientsIndex = new TreeMap<String, PairingsInfo> ();
        mVarietalsIndex = new TreeMap<String, PairingsInfo> ();
    }

    public void addPairing(PairingsInfo pInfo) {
        String lName = pInfo.mName;
        // On a duplicate name the first pairing stays in mPairings, yet the indexes below still
        // take the later one.
        if (!mPairings.containsKey(lName)) {
            mPairings.put(lName, pInfo);
        }

        // Each index keeps one pairing per term. If two pairings both list Italian, only the
        // second remains under that key.
        for (String lCuisine: pInfo.mCuisines) {
            mCuisinesIndex.put(lCuisine, pInfo);
        }

        for (String lFlavor: pInfo.mFlavors) {
            mFlavorsIndex.put(lFlavor, pInfo);
        }

        for (String lIngredient: pInfo.mIngredients) {
            mIngredientsIndex.put(lIngredient, pInfo);
        }

        for (String lVarietal: pInfo.mVarietals) {
            mVarietalsIndex.put(lVarietal, pInfo);
        }
    }
    
    public TreeMap<String, PairingsInfo> mPairings;
    public TreeMap<String, PairingsInfo> mCuisinesIndex;
    public TreeMap<String, PairingsInfo> mFlavorsIndex;
    public TreeMap<String, PairingsInfo> mIngredientsIndex;
    public TreeMap<String, PairingsInfo> mVarietalsIndex;
}
