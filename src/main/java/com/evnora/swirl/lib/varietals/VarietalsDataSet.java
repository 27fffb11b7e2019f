/*
 * Keeps parsed varietals in two sorted maps: one grouped by type then name, and one indexed by
 * name alone. addVarietal updates both.
 */
package com.evnora.swirl.lib.varietals;

import java.util.TreeMap;

public class VarietalsDataSet
{
	
    public VarietalsDataSet()
    {
        
    }
    
    public TreeMap<String, TreeMap<String, VarietalInfo>> mVarietals    = new TreeMap<String, TreeMap<String, VarietalInfo>>();
    public TreeMap<String, VarietalInfo> mVarietalIndex                 = new TreeMap<String, VarietalInfo>(); 

    public void addVarietal(VarietalInfo pInfo)
    {
        String lType = pInfo.mType;
        if (!mVarietals.containsKey(lType))
            mVarietals.put(lType, new TreeMap<String, VarietalInfo>());
            
        TreeMap<String, VarietalInfo> lMap = mVarietals.get(lType);
        if (lMap != null)
            lMap.put(pInfo.mName, pInfo);
        
        // A later varietal with the same name replaces the earlier one here, even when its type
        // differs.
        mVarietalIndex.put(pInfo.mName, pInfo);
    }
}
