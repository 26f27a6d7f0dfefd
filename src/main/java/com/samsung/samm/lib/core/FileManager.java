/*
 * Tracks a session's cached files by path and can delete them from disk; the count reported is the
 * size of the tracked list.
 */
package com.samsung.samm.lib.core;

import android.util.Log;

import java.io.File;
import java.util.LinkedList;

public final class FileManager
{
    public final class CachedFile
    {
        private String path;

    }

    private LinkedList<CachedFile> files = null;
    private String mRootPath = null;
    private String mTimeStamp = null;

    public FileManager(String innerSaveFolder, String timeTag)
    {
        files = null;
        // files is null here, so clearFiles only creates the empty list, which getCount later
        // reads.
        clearFiles();

        this.mRootPath = innerSaveFolder;
        this.mTimeStamp = timeTag;
    }

    private void clearFiles()
    {
        if (files != null)
        {
            File file = null;
            for (CachedFile cachedFile : files)
            {
                if (cachedFile.path != null)
                {
                    file = new File(cachedFile.path);

                    // Only regular files are deleted; a failed delete is logged and the entry is
                    // still dropped by clear().
                    if (file.isFile())
                    {
                        if (!file.delete())
                        {
                            Log.e("Tool_FileManage_Utils", "Delete File Error");
                        }
                    }
                }
            }
            files.clear();
        }
        else
            files = new LinkedList<CachedFile>();
    }

    public int getCount()
    {
        return files.size();
    }
}
