/*
 * Holds the one shared ClingDataManager, built at class initialization and replaced by
 * resetInstance().
 */
package com.tortavia.clingsdk.base;

class ClingDataManagerHolder {
    public static ClingDataManager instance = null;
    static {
        instance = new ClingDataManager();
    }
    
    static public void resetInstance() {
    	instance = new ClingDataManager();
    }
}
