/*
 * Keeps one session's background as either a packed ARGB color or an image file under the root
 * folder, with an integer mode choosing which applies. setColor switches to mode 0 and splits the
 * color into channels; saveScaledBackground switches to mode 4 and writes the bitmap as a PNG
 * through BitmapSaver, shrunk to fit the given bounds. The path getters answer from the mode: 3
 * maps to the JPG path, 4 to the PNG path, and any other mode to null.
 */
package com.samsung.samm.lib.core;

import android.graphics.Bitmap;
import android.util.Log;

public final class BackgroundImage
{
    private int mode = 0;
    private int alpha = 0;
    private int red = 0;
    private int green = 0;
    private int blue = 0;
    private int layer = 0;
    private String currentPath = null;
    private String jpgPath = null;
    private String pngPath = null;
    private String rootPath;

    private boolean enabled = true;

    public BackgroundImage(String rootPath)
    {
        this.rootPath = rootPath;

        this.mode = 0;
        this.layer = 0;

        // The root is joined without a separator, so it must end with one; the file names are
        // fixed, so each save replaces the last.
        this.jpgPath = this.rootPath + "UpdatedAMSBGImage.jpg";
        this.pngPath = this.rootPath + "UpdatedAMSBGImage.png";
    }

    public int getMode()
    {
        return mode;
    }

    public void setColor(int color)
    {
        mode = 0;

        // Shift binds tighter than &, so each channel is one byte: 0x80FF4020 gives alpha 0x80,
        // red 0xFF, green 0x40, blue 0x20, and getColor packs them back to the same int.
        this.alpha = color >> 24 & 0xFF;
        this.red = color >> 16 & 0xFF;
        this.green = color >> 8 & 0xFF;
        this.blue = color & 0xFF;
    }

    public int getColor()
    {
        int a = alpha << 24;
        int r = red << 16;
        int g = green << 8;

        return a | r | g | blue;
    }

    public int getLayer()
    {
        return layer;
    }

    public String getCurrentPath()
    {
        String ret = null;
        if (mode == 3 || mode == 4)
        {
            ret = currentPath;
        }

        return ret;
    }

    public String getOutputPath()
    {
        String ret = null;
        if (this.mode == 3)
        {
            ret = jpgPath;
        } else if (this.mode == 4)
        {
            ret = pngPath;
        }

        return ret;
    }

    public boolean saveScaledBackground(Bitmap bmBGBitmap, int nWidth, int nHeight)
    {
        boolean bRet = false;
        if (bmBGBitmap == null)
        {
            Log.e("SAMMLibraryCore", "bmBGBitmap is null");
        } else
        {
            // Image mode with PNG output
            mode = 4;

            // Read after the mode change, so this yields the PNG path.
            String outputFullPath = getOutputPath();

            // Only shrinks: the larger ratio decides, so 2000x1000 into 1000x1000 gives ratios 2
            // and 1 and a 1000x500 bitmap, while a bitmap within bounds is written unchanged.
            if (bmBGBitmap.getWidth() > nWidth || bmBGBitmap.getHeight() > nHeight)
            {
                float widthRatio = (float) bmBGBitmap.getWidth() / nWidth;
                float heightRatio = (float) bmBGBitmap.getHeight() / nHeight;

                int scaledWidth = 0;
                int scaledHeight = 0;

                if (widthRatio < heightRatio)
                {
                    scaledWidth = (int) ((float) bmBGBitmap.getWidth() / heightRatio);
                    scaledHeight = nHeight;
                } else
                {
                    scaledWidth = nWidth;
                    scaledHeight = (int) ((float) bmBGBitmap.getHeight() / widthRatio);
                }

                bRet = BitmapSaver.saveBitmap(outputFullPath, Bitmap.createScaledBitmap(bmBGBitmap, scaledWidth, scaledHeight, true));
            } else
            {
                bRet = BitmapSaver.saveBitmap(outputFullPath, bmBGBitmap);
            }
        }

        return bRet;
    }
}
