/*
 * Holds the state of one library session and the folder it lives in. The constructor names a
 * folder after the current time in milliseconds under the root, derives the per-session file paths
 * from it and builds the parts it owns: background, embedded data, file list, text styles, frame
 * slots and a key-value metadata store. Most getters forward to one of these parts or return a
 * field; the canvas size must be set before saveBackground, as it bounds the scaling.
 * cleanOldSessions removes folders left by earlier sessions.
 */
package com.samsung.samm.lib.core;

import android.graphics.Bitmap;

import com.samsung.samm.common.SObject;

import java.io.File;
import java.util.LinkedList;

/**
 * <p>
 * This class is top-level animation data class for AMS.
 * </p>
 */
public final class SessionData
{
    /**
     * One of 255 slots made by initFrames; index starts at -1.
     */
    public final class FrameInfo
    {
        private int type = 0;
        private int index = -1;
        private int flags = 0;

    }

    /**
     * Static defaults read only by the getDefault methods; the instance fields for name and
     * version start as null and 0 and are what getDisplayName uses.
     */
    private static String defaultAppName = "SAMM Sample Application";
    private static int defaultMajorVersion = 1;
    private static int defaultMinorVersion = 0;
    private static String defaultVersionSuffix = "SDK";
    FrameSource frameSource;
    FrameSource.Config frameConfig;
    private LinkedList<SObject> objects = null;
    private FrameInfo[] frames = null;
    private BackgroundImage background;
    private EmbedData embeds;
    private FileManager fileManager;
    private TextStyles textStyles;
    private KeyValueStore metadata = null;
    private LinkedList<String> tags = null;
    private String dataPath;
    /**
     * Starts at 1, while the sticker and voice indices start at 0; the constructor sets them again
     * to the same values.
     */
    private int layerIndex = 1;
    private int stickerIndex = 0;
    private int voiceIndex = 0;
    private int fileCount = 0;
    private String appName = null;
    private int majorVersion = 0;
    private int minorVersion = 0;
    private String versionSuffix = null;
    private String spareText = null;
    private String extraText = null;
    private String auxText = null;
    private boolean spareFlag = false;
    private long timestamp = 0;
    private String title = null;
    private int stickerTotal = 0;
    private int voiceTotal = 0;
    private boolean extraFlag = false;
    private int frameIndex = 0;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * The root is joined to names without adding a separator, so it must end with one.
     */
    private String rootDir = null;
    private String timeText = null;
    private String sessionDir = null;
    private String stickerPath = null;
    private String voicePath = null;
    private String tempAmsPath = null;
    private String tempAuthorPath = null;
    private String tempUnrecordedPath = null;

    public SessionData(String rootPath)
    {
        this.rootDir = rootPath;
        // Example: root "/files/Temp/" and a time of 123456 give the folder "/files/Temp/123456/";
        // cleanOldSessions later reads that name back as the folder's age.
        this.timeText = Long.toString(System.currentTimeMillis());
        this.sessionDir = this.rootDir + this.timeText + "/";

        new File(this.sessionDir).mkdirs();

        this.stickerPath = this.sessionDir + "EmbedSticker";
        this.voicePath = this.sessionDir + "EmbedVoiceObject";
        this.tempAmsPath = this.sessionDir + "TempAMS.png";
        this.tempAuthorPath = this.sessionDir + "TempAuthorImage.png";
        this.tempUnrecordedPath = this.sessionDir + "TempUnrecordedObjectImage.png";

        this.frameSource = new FrameSource();
        // The config comes from the frame source, so the source must be built first.
        this.frameConfig = this.frameSource.getConfig();

        this.objects = new LinkedList<SObject>();
        this.initFrames();
        // The background writes its images into the session folder, so they are removed with it.
        this.background = new BackgroundImage(this.sessionDir);
        this.embeds = new EmbedData(this.rootDir, this.sessionDir);
        this.fileManager = new FileManager(this.sessionDir, this.timeText);
        this.textStyles = new TextStyles();
        this.metadata = new KeyValueStore();
        this.tags = new LinkedList<String>();

        this.layerIndex = 1;
        this.stickerIndex = 0;
        this.voiceIndex = 0;
        this.dataPath = null;
        this.appName = null;
        this.fileCount = 0;
    }

    /**
     * Deletes session folders (named by their creation time) that are at least one day old.
     */
    public boolean cleanOldSessions()
    {
        boolean bRet = false;

        File tempFolder = new File(this.rootDir);
        // list() returns null when the root is missing or not a directory, which makes the call
        // return false.
        String[] listFolder = tempFolder.list();
        if (listFolder != null)
        {
            for (int i = 0; i < listFolder.length; i++)
            {
                File checkDir = new File(this.rootDir + listFolder[i]);
                // Only session folders have numeric names, as the constructor makes them; other
                // folders are skipped.
                if (checkDir.isDirectory() && listFolder[i].matches("[0-9]+"))
                {
                    long curTime = System.currentTimeMillis();
                    long dirTime = Long.parseLong(listFolder[i]);
                    // Names are times in milliseconds, so 86400000 is one day: a folder named 1000
                    // checked at time 86401000 has diff 86400000 and is deleted; the current
                    // session's folder is far younger and kept.
                    long diff = curTime - dirTime;

                    if (diff >= 86400000)
                    {
                        File oldDir = new File(this.rootDir + listFolder[i]);
                        // Contents first, then the folder itself; the first failure ends the scan
                        // with false and leaves later folders unchecked.
                        bRet = FileDeleter.deleteRecursively(oldDir) && oldDir.delete();
                        if (bRet == false)
                            return bRet;
                    }
                }
            }
            // Reached when every old folder was deleted or none was old, including an empty root.
            bRet = true;
        }
        else
        {
            bRet = false;
        }

        return bRet;
    }

    public void setCanvasWidth(int w)
    {
        // Stays 0 until set; saveBackground passes both sizes to the background as its scaling
        // bounds.
        canvasWidth = w;
    }

    public void setCanvasHeight(int h)
    {
        canvasHeight = h;
    }

    public int getBackgroundMode()
    {
        return this.background.getMode();
    }

    public void setBackgroundColor(int backgroundColor)
    {
        this.background.setColor(backgroundColor);
    }

    public int getBackgroundColor()
    {
        return this.background.getColor();
    }

    public int getBackgroundLayer()
    {
        return this.background.getLayer();
    }

    public String getImagePath()
    {
        return this.background.getCurrentPath();
    }

    public String getOutputPath()
    {
        return this.background.getOutputPath();
    }

    public boolean saveBackground(Bitmap bbg)
    {
        return this.background.saveScaledBackground(bbg, canvasWidth, canvasHeight);
    }

    public int getEmbedMode()
    {
        return this.embeds.getMode();
    }

    public int getEmbedLayer()
    {
        return this.embeds.getLayer();
    }

    public String getEmbedPath()
    {
        return this.embeds.getPath();
    }

    public int getFileCount()
    {
        return this.fileManager.getCount();
    }

    public String getDataPath()
    {
        return this.dataPath;
    }

    public static String getDefaultDisplayName()
    {
        String ret = "";

        if (defaultVersionSuffix != null)
        {
            // With the built-in values this gives "SAMM Sample Application 1.0 SDK".
            ret = String.format("%s %d.%d %s", defaultAppName, defaultMajorVersion, defaultMinorVersion, defaultVersionSuffix);
        } else
        {
            ret = String.format("%s %d.%d", defaultAppName, defaultMajorVersion, defaultMinorVersion);
        }

        return ret;
    }

    public static String getDefaultAppName()
    {
        return defaultAppName;
    }

    public static int getDefaultMajorVersion()
    {
        return defaultMajorVersion;
    }

    public static int getDefaultMinorVersion()
    {
        return defaultMinorVersion;
    }

    public static String getDefaultVersionSuffix()
    {
        return defaultVersionSuffix;
    }

    public String getDisplayName()
    {
        String ret = "";
        // Example: name "Draw", version 2 and 5, no suffix give "Draw 2.5"; a null name gives
        // "Unknown App" whatever the version.
        if (appName == null)
        {
            ret = "Unknown App";
        } else if (versionSuffix != null)
        {
            ret = String.format("%s %d.%d %s", appName, majorVersion, minorVersion, versionSuffix);
        } else
        {
            ret = String.format("%s %d.%d", appName, majorVersion, minorVersion);
        }

        return ret;
    }

    public String getAppName()
    {
        return this.appName;
    }

    public int getMajorVersion()
    {
        return this.majorVersion;
    }

    public int getMinorVersion()
    {
        return this.minorVersion;
    }

    public String getVersionSuffix()
    {
        return this.versionSuffix;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public int getCurrentFrame()
    {
        return this.frameIndex;
    }

    public String getTitle()
    {
        return this.title;
    }

    public int getStickerTotal()
    {
        return this.stickerTotal;
    }

    public int getVoiceTotal()
    {
        return this.voiceTotal;
    }

    public String[] getTags()
    {
        // Tags are read from the metadata store under a fixed key, not from the tags list; null
        // when no tags were stored.
        return this.metadata.getStringArray("SAMM___LIBRARY___TAG___KEY");
    }

    private void initFrames()
    {
        this.frames = null;
        // Each slot gets its own FrameInfo, so none of the 255 entries is null.
        this.frames = new FrameInfo[255];
        for (int i = 0; i < 255; i++)
        {
            this.frames[i] = new FrameInfo();
        }
    }
}
