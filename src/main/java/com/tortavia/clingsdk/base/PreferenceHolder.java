/*
 * Holds the single ClingSharedPreferenceUtil, built when this class first initializes.
 */
package com.tortavia.clingsdk.base;

class PreferenceHolder{
    static ClingSharedPreferenceUtil instance = new ClingSharedPreferenceUtil();
}
