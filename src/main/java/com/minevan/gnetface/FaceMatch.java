package com.minevan.gnetface;

import android.graphics.Bitmap;

/**
 * One row of a search's result list.
 */
public class FaceMatch {
    public String name;
    public Bitmap sourceImage;
    public int screen;
    public String imageName;
    public Bitmap faceImage;
    /** In percent. */
    public int similarity;
}
