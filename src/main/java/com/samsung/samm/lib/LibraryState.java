package com.samsung.samm.lib;

import android.graphics.Bitmap;

import com.samsung.samm.common.SOptionSAMM;

/**
 * <p>
 * This interface allows the client to access the state held by a SAMM library object.
 * </p>
 * Most getters return null, 0 or -1 when the session of the SAMM library was not created.
 */
public interface LibraryState extends LibraryBase {

	/**
	 * Check if the SAMM core is initialized
	 * @return isInitialized true if the SAMM library is successfully initialized
	 */
	public boolean isInitialized();

	/**
	 * Get the SAMM library option object
	 * @return null if the option object was not created
	 */	
	public SOptionSAMM getOption();
	
	/**
	 * <p>
	 * This function retrieves the AMS display name.
	 * </p>
	 * The display name is built from the application name, version and suffix.
	 * "Unknown App" is returned when the application name is not set.
	 * @return The display name or null if the SAMM library is not isInitialized
	 * @see com.samsung.samm.lib.LibraryState#getAppName
	 * @see com.samsung.samm.lib.LibraryState#getMajorVersion
	 * @see com.samsung.samm.lib.LibraryState#getMinorVersion
	 * @see com.samsung.samm.lib.LibraryState#getVersionSuffix
	 */
	public String getDisplayName();

	/**
	 * <p>
	 * This function retrieves the application name.
	 * </p>
	 * @return The application name or null if the SAMM library is not isInitialized
	 */
	public String getAppName();

	/**
	 * <p>
	 * This function retrieves the version string major version.
	 * </p>
	 * @return The major version or 0 if the SAMM library is not isInitialized
	 */
	public int getMajorVersion();

	/**
	 * <p>
	 * This function retrieves the version string minor version.
	 * </p>
	 * @return The minor version or 0 if the SAMM library is not isInitialized
	 */
	public int getMinorVersion();

	/**
	 * <p>
	 * This function retrieves the version string suffix.
	 * </p>
	 * @return The version suffix or null if the SAMM library is not isInitialized
	 */
	public String getVersionSuffix();
	
	/**
	 * <p>
	 * This function retrieves the data path.
	 * </p>
	 * @return The data path or null if the SAMM library is not isInitialized
	 */
	public String getDataPath();

	/**
	 * <p>
	 * This function retrieves timestamp.
	 * </p>
	 * @return The timestamp or 0 if the SAMM library is not isInitialized
	 */
	public long getTimestamp();

	/**
	 * <p>
	 * This function retrieves the current title.
	 * </p>
	 * @return The current title or null if the SAMM library is not isInitialized
	 */
	public String getTitle();

	/**
	 * <p>
	 * This function retrieves the total number of stickers.
	 * </p>
	 * @return The total number of stickers or 0 if the SAMM library is not isInitialized
	 */
	public int getStickerCount();

	/**
	 * <p>
	 * This function retrieves the total number of voice objects.
	 * </p>
	 * @return The total number of voice objects or 0 if the SAMM library is not isInitialized
	 */
	public int getLayer();

	/**
	 * <p>
	 * This function retrieves the current tag.
	 * </p>
	 * @return The current tag array or null if the SAMM library is not isInitialized
	 */
	public String[] getTags();

	/**
	 * <p>
	 * This function returns the current frame index.
	 * </p>
	 * @return The current frame index or 0 if the SAMM library is not isInitialized
	 */
	public int getFrameIndex();

	/**
	 * <p>
	 * Set the background color of the SAMM library. 
	 * </p>
	 * @param color background color 32 bit packed in Argb order
	 * @return true if the color was set or false if the SAMM library is not isInitialized
	 */
	public boolean setBackgroundColor(int color);

	/**
	 * <p>
	 * This feature gets the color packed background color. (AARRGGBB)
	 * </p>
	 * @return The color or 0 if the SAMM library is not isInitialized
	 */
	public int getBackgroundColor();
	
	/**
	 * <p>
	 * This function subtracts 100, to get the 0-155 range value.
	 * </p>
	 * <br>
	 * If there is no background alpha value, -1 value is returned.
	 * @return The alpha in the range 0-155 or -1
	 */
	public int getBackgroundAlpha();

	/**
	 * <p>
	 * This function saves the background bitmap as a PNG file, scaled down to fit the canvas.<br>
	 * The background mode is changed to image mode.
	 * </p>
	 * @param bmBackground the background bitmap
	 * @return Success result or false if the SAMM library is not isInitialized
	 */
	public boolean saveBackground(Bitmap bmBackground);

	/**
	 * <p>
	 * This feature retrieves the background image path.
	 * </p>
	 * <p>
	 * The background image file path is given in image mode.
	 * </p>
	 * @return The file path or null if the SAMM library is not isInitialized
	 */
	public String getImagePath();

	/**
	 * <p>
	 * This function retrieves the path the background image is saved to (JPG or PNG, depending on the mode).
	 * </p>
	 * @return The output path or null if the SAMM library is not isInitialized
	 */
	public String getThumbnailPath();
	
	/**
	 * <p>
	 * This function returns the saved embedded file path.
	 * </p>
	 * @return The embedded file path or null if the SAMM library is not isInitialized
	 */
	public String getFilePath();
	
	/**
	 * <p>
	 * The function returns the total number of embedded files.
	 * </p>
	 * @return The number of files or 0 if the SAMM library is not isInitialized
	 */
	public int getFileCount();

	/**
	 * This function subtracts 100, to get the 0-155 range values.
	 * If there is no alpha overlay, a -1 value is returned.
	 * @return The alpha of overlay or -1 if the SAMM library is not isInitialized
	 */
	public int getOverlayAlpha();

	/**
	 * This function sets the SAMM library callback.
	 * @param callback The callback to use
	 */
	public void setCallback(SammLibrary.Callback callback);
	
}
