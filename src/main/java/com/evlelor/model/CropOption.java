package com.evlelor.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**  @file CropOption.java
 *   @brief CropOption 값을 보관하는 Model Class
 */
public class CropOption {
    /**
     * All fields are public and unset until assigned, so each may be null.
     */
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
