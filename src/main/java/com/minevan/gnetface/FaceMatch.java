package com.minevan.gnetface;

import android.graphics.Bitmap;

/**
 * One row of a search's result list.
 */
public class FaceMatch {
    public String name;
    public Bitmap alertImage;
    public int displayLimit;
    public String imageName;
    public Bitmap faceImage;
    /** In percent. */
    public int similarity;
}
