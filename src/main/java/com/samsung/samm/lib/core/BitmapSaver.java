/*
 * Writes a bitmap to a path as a PNG, first deleting any file already there, and reports success
 * only when the file was created, the compression succeeded and the stream flushed and closed.
 */
package com.samsung.samm.lib.core;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapSaver
{
    public static boolean saveBitmap(String strSavePath, Bitmap bmBitmap)
    {
        File f = null;
        FileOutputStream fos = null;
        boolean bCreateFile = false;
        boolean writeBitmapFile = false;
        boolean isFileCloseSuccess = false;

        if (strSavePath == null || bmBitmap == null)
        {
            return false;
        }
        f = new File(strSavePath);
        if (f.exists())
        {
            // A file that cannot be deleted ends the call with false before anything is written.
            if (!f.delete())
            {
                return false;
            }
        }

        try
        {
            bCreateFile = f.createNewFile();
        } catch (IOException e)
        {
            e.printStackTrace();
            bCreateFile = false;
        }

        try
        {
            fos = new FileOutputStream(f);

            // PNG is lossless, so Android ignores the quality value 100 here.
            writeBitmapFile = bmBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e)
        {
            e.printStackTrace();
            writeBitmapFile = false;
        } finally
        {
            try
            {
                if (fos != null)
                {
                    fos.flush();
                    fos.close();
                    isFileCloseSuccess = true;
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            } finally
            {
                // Closes again in case flush threw before the first close; closing an already
                // closed stream has no effect.
                try
                {
                    if (fos != null)
                    {
                        fos.close();
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // A failed createNewFile still lets the write run, but the result is then false.
        if (bCreateFile && writeBitmapFile && isFileCloseSuccess)
        {
            return true;
        } else
        {
            return false;
        }
    }
}
