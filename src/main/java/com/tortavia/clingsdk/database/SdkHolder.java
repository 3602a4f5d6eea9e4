/*
 * Keeps one shared ClingDatabase built from the app context; reset replaces it with a fresh one.
 */
package com.tortavia.clingsdk.database;

import com.tortavia.clingsdk.base.AndroidUtils;

class SdkHolder {
    public static ClingDatabase instance = new ClingDatabase(AndroidUtils.getContext());

    public static void reset() {
        instance = new ClingDatabase(AndroidUtils.getContext());
    }
}
