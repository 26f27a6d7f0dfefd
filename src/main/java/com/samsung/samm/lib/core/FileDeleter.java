/*
 * Empties a directory tree bottom-up: files are deleted directly, subdirectories are emptied and
 * then removed, but the given directory itself is left for the caller to delete.
 */
package com.samsung.samm.lib.core;

import java.io.File;

public final class FileDeleter
{
    public static boolean deleteRecursively(File fileOrDirectory)
    {
        boolean ret = false;
        // A missing path counts as done (true); listFiles returns null for a plain file or an
        // unreadable directory, which gives false.
        if (fileOrDirectory.exists())
        {
            final File[] files = fileOrDirectory.listFiles();
            if (files != null)
            {
                final int length = files.length;
                if (length > 0)
                {
                    // Only the result of the last deletion is reported
                    ret = false;
                    for (int i = 0; i < length; ++i)
                    {
                        if (files[i].isFile())
                            ret = files[i].delete();
                        else
                            ret = deleteRecursively(files[i]) && files[i].delete();
                    }
                } else
                    ret = true;
            } else
                ret = false;
        } else
            ret = true;
        return ret;
    }
}
