package com.samsung.samm.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.samsung.samm.common.SOptionSAMM;
import com.samsung.samm.lib.core.SessionData;

import java.io.File;

/**
 * <p>
 * This top-level class for SAMM library.
 * </p>
 * Before using SAMM library, the SAMM canvas size is decided.<br>
 * The SAMM library's methods have their own precondition, isInitialized().<br>
 * The library is only initialized on Samsung devices and on the emulator.
 */
public final class SammLibrary implements LibraryState{
	
	/**
	 * <p>
	 * Callback of the SAMM library
	 */
	public interface Callback{
		
	}

	/** Variable indicating if this SAMM object has been initialized */
	private boolean initialized = false;
	
	/** Session data holding the state of the SAMM library */
	protected SessionData session = null;
	
	/** Engine object, not created by this class */ 
	private com.samsung.samm.lib.engine.core.Engine engine = null;
	
	/** Variable indicating the SAMMOption object to set the SAMM library */
	private SOptionSAMM options = null;
	
	/** Callback of the SAMM library */
	protected Callback callback = new Callback() {
		
	};
	
	/**
	 * <p>
	 * This is a constructor of the SAMM library.<br>
	 * Canvas resolution is decided as the size delivered from this constructor.
	 * </p>
	 * @param context Application context
	 * @param width Canvas width
	 * @param height Canvas height
	 */
	public SammLibrary(Context context, int width, int height) {
		// Every early return below leaves initialized false, so isInitialized() reports a rejected
		// device, a bad argument or a failed cleanup alike.
		initialized = false;
		// Only Samsung devices and the emulator are supported
		if (Build.MODEL.compareToIgnoreCase("google_sdk") != 0
				&& Build.MODEL.compareToIgnoreCase("sdk") != 0) {
			String str_model = Build.MODEL;
			String str_device = Build.DEVICE;
			String str_brand = Build.BRAND;
			String str_Manufacturer = Build.MANUFACTURER;

			// A null brand or manufacturer rejects the device; otherwise a match on either one of
			// the two, ignoring case, is enough to pass.
			if (str_brand != null && str_Manufacturer != null) {
				if(str_brand.compareToIgnoreCase("Samsung") == 0
						|| str_Manufacturer.compareToIgnoreCase("Samsung") == 0) {
					
				} else {
					Log.e("SAMMLibrary", "Device(" + str_device + "), Model(" + str_model + "), Brand(" + str_brand
							+ "), Manufacturer(" + str_Manufacturer + ") is not a Saumsung device.");
					return;
				}
			} else {
				Log.e("SAMMLibrary", "Unknown Brand/Manufacturer Device");
				return;
			}
		}

		// Check Invalid Argument
		if (context == null || width <= 0 || height <= 0) {
			Log.e("SAMMLibrary", "Error on create SAMMLibrary");
			return;
		}
		
		// Create the SammLibrary Object
		boolean canCreate = true;
		if (canCreate)
		{
			// The trailing slash is needed because SessionData appends its folder name straight
			// onto this root without a separator.
			final String initialSaveFolderPath = context.getFilesDir().getParent() + "/Temp/";
			File dir = new File(initialSaveFolderPath);
			dir.mkdirs();
			
			// Creating the session also creates its own folder under this root, named by the
			// current time in milliseconds.
			session = new SessionData(initialSaveFolderPath);
			if(session == null)
			{
				Log.e("SAMMLibrary", "Error on create Animation Data");
				canCreate = false;
			}
			
		}
		
		// Set the SammLibrary's resource
		if(canCreate)
		{
			// From here on session is non-null, and that is all the getters test. They answer from
			// the session even if the cleanup below fails and initialized stays false.
			if(isSessionReady())
			{
				if (width > 0 && height > 0)
				{
					session.setCanvasWidth(width);
					session.setCanvasHeight(height);
				}
				else
				{
					Log.e("SAMMLibrary", "Invalid Canvas Resolution : width =" + width + ", height=" + height);
					canCreate = false;
				}
			}		
		}

		// Create the options
		if(canCreate) {
			// options stays null on any earlier failure, and getOption() then returns null.
			options = new SOptionSAMM();
		} else {
			return;
		}

		// Old Session Data Clean
		if (!session.cleanOldSessions())
		{
			// Reached when the root folder cannot be listed or an old session folder cannot be
			// fully deleted. The new session folder is less than a day old, so the cleanup leaves
			// it in place.
			Log.e("SAMMLibrary", "Error on cleanTempSaveFolderWithTimeLimit");
			return;
		}
		
		initialized = true;
	}

	/**
	 * <p>
	 * This method checks the SAMM library initialization.
	 * </p>
	 * @return Check if the SAMM core is initialized
	 */
	@Override
	public boolean isInitialized(){
		return initialized;
	}
	
	/**
	 * <p>
	 * This function is used to check whether session object is created successfully or not. 
	 * </p>
	 * @return true If session object is created, otherwise false
	 */
	private boolean isSessionReady()
	{
		// Tests only that the constructor got as far as creating the session; it does not look at
		// initialized.
		if(session == null)
		{
			Log.e("SAMMLibrary", "SAMM Library is null. Library was not created successfully.");
			return false;
		}
		return true;
	}
	
	/**
	 * <p>
	 * Get the SAMM library option object
	 * </p>
	 * @return null if the option object was not created
	 */	
	@Override
	public SOptionSAMM getOption()
	{
		return options;
	}
	
	/**
	 * <p>
	 * This function retrieves the AMS display name.
	 * </p>
	 * The display name is built from the application name, version and suffix.
	 * "Unknown App" is returned when the application name is not set.
	 * @return The display name or null if the SAMM library is not isInitialized
	 * @see com.samsung.samm.lib.SammLibrary#getAppName
	 * @see com.samsung.samm.lib.SammLibrary#getMajorVersion
	 * @see com.samsung.samm.lib.SammLibrary#getMinorVersion
	 * @see com.samsung.samm.lib.SammLibrary#getVersionSuffix
	 */
	@Override
	public String getDisplayName()
	{	    
	    return isSessionReady()?session.getDisplayName():null;
	}

	/**
	 * <p>
	 * This function retrieves the application name.
	 * </p>
	 * @return The application name or null if the SAMM library is not isInitialized
	 */
	@Override
	public String getAppName()
	{
		return isSessionReady()?session.getAppName():null;
	}

	/**
	 * <p>
	 * This function retrieves the version string major version.
	 * </p>
	 * @return The major version or 0 if the SAMM library is not isInitialized
	 */
	@Override
	public int getMajorVersion()
	{
		return isSessionReady()?session.getMajorVersion():0;
	}

	/**
	 * <p>
	 * This function retrieves the version string minor version.
	 * </p>
	 * @return The minor version or 0 if the SAMM library is not isInitialized
	 */
	@Override
	public int getMinorVersion()
	{
		return isSessionReady()?session.getMinorVersion():0;
	}
	
	/**
	 * <p>
	 * This function retrieves the version string suffix.
	 * </p>
	 * @return The version suffix or null if the SAMM library is not isInitialized
	 */
	@Override
	public String getVersionSuffix()
	{
		return isSessionReady()?session.getVersionSuffix():null;
	}

	/**
	 * <p>
	 * This function retrieves the data path.
	 * </p>
	 * @return The data path or null if the SAMM library is not isInitialized
	 */
	@Override
	public String getDataPath() {
		return isSessionReady()?session.getDataPath():null;
	}
	
	/**
	 * <p>
	 * This function retrieves timestamp.
	 * </p>
	 * @return The timestamp or 0 if the SAMM library is not isInitialized
	 */
	@Override
	public long getTimestamp() {
		return isSessionReady()?session.getTimestamp():0;
	}

	/**
	 * <p>
	 * This function retrieves the current title.
	 * </p>
	 * @return The current title or null if the SAMM library is not isInitialized
	 */
	@Override
	public String getTitle() {
		return isSessionReady()?session.getTitle():null;
	}

	/**
	 * <p>
	 * This function retrieves the total number of stickers.
	 * </p>
	 * @return The total number of stickers or 0 if the SAMM library is not isInitialized
	 */
	@Override
	public int getStickerCount() {
		return isSessionReady()?session.getStickerTotal():0;
	}

	/**
	 * <p>
	 * This function retrieves the total number of voice objects.
	 * </p>
	 * @return The total number of voice objects or 0 if the SAMM library is not isInitialized
	 */
	@Override
	public int getLayer() {
		return isSessionReady()?session.getVoiceTotal():0;
	}

	/**
	 * <p>
	 * This function retrieves the current tag.
	 * </p>
	 * @return The current tag array or null if the SAMM library is not isInitialized
	 */
	@Override
	public String[] getTags() {
		return isSessionReady()?session.getTags():null;
	}

	/**
	 * <p>
	 * This function returns the current frame index.
	 * </p>
	 * @return The current frame index or 0 if the SAMM library is not isInitialized
	 */
	@Override
	public int getFrameIndex() {
		return isSessionReady()?session.getCurrentFrame():0;
	}

	/**
	 * <p>
	 * Set the background color of the SAMM library. 
	 * </p>
	 * @param color background color 32 bit packed in Argb order
	 * @return true if the color was set or false if the SAMM library is not isInitialized
	 */
	@Override
	public boolean setBackgroundColor(int color) 
	{
		boolean ret = false;
		if(isSessionReady())
		{
			// Setting a color also resets the background mode to 0, so getImagePath() and
			// getThumbnailPath() return null until another image is saved.
			session.setBackgroundColor(color);
			ret = true;
		}
		return ret;
	}

	/**
	 * <p>
	 * This feature gets the color packed background color. (AARRGGBB)
	 * </p>
	 * @return The color or 0 if the SAMM library is not isInitialized
	 */
	@Override
	public int getBackgroundColor() 
	{
		return isSessionReady()?session.getBackgroundColor():0;
	}
	
	/**
	 * <p>
	 * This function subtracts 100, to get the 0-155 range value.
	 * </p>
	 * <br>
	 * If there is no background alpha value, -1 value is returned.
	 * @return The alpha in the range 0-155 or -1
	 */
	@Override
	public int getBackgroundAlpha() {
		int nAlpha = -1;
		if(isSessionReady()) {
			// Alpha is only read in background mode 2. The stored value carries a 100 offset, so
			// 180 yields 80, and anything below 100 or above 255 yields -1.
			if (session.getBackgroundMode() == 2) {
				int resultInt = session.getBackgroundLayer() - 100;
				if (resultInt >= 0 && resultInt <= 155) {
					nAlpha = resultInt;
				}
			}
		}
		return nAlpha;
	}

	/**
	 * <p>
	 * This function saves the background bitmap as a PNG file, scaled down to fit the canvas.<br>
	 * The background mode is changed to image mode.
	 * </p>
	 * @param bmBackground the background bitmap
	 * @return Success result or false if the SAMM library is not isInitialized
	 */
	@Override
	public boolean saveBackground(Bitmap bmBackground)
	{
		// The bitmap is fitted to the canvas size given to the constructor. The mode switches to
		// PNG image output even if the save then fails.
		return isSessionReady()?session.saveBackground(bmBackground):false;
	}

	/**
	 * <p>
	 * This feature retrieves the background image path.
	 * </p>
	 * <p>
	 * The background image file path is given in image mode.
	 * </p>
	 * @return The file path or null if the SAMM library is not isInitialized
	 */
	@Override
	public String getImagePath()
	{
		return isSessionReady()?session.getImagePath():null;
	}
	
	/**
	 * <p>
	 * This function retrieves the path the background image is saved to (JPG or PNG, depending on the mode).
	 * </p>
	 * @return The output path or null if the SAMM library is not isInitialized
	 */
	@Override
	public String getThumbnailPath() {
		return isSessionReady()?session.getOutputPath():null;
	}

	/**
	 * This function subtracts 100, to get the 0-155 range values.
	 * If there is no alpha overlay, a -1 value is returned.
	 * @return The alpha of overlay or -1 if the SAMM library is not isInitialized
	 */
	@Override
	public int getOverlayAlpha()
	{
		int alpha = -1;
		if(isSessionReady())
		if(session.getEmbedMode() == 1)
		{
	    	// Only read when session.getEmbedMode() is 1, with the same 100 offset: 100 gives
	    	// 0, 255 gives 155, and anything outside that gives -1.
	    	int resultInt = session.getEmbedLayer() - 100;
	    	if (resultInt >= 0 && resultInt <= 155)		
	    		alpha = resultInt;
		}
		return alpha;
	}

	/**
	 * <p>
	 * This function returns the saved embedded file path.
	 * </p>
	 * @return The embedded file path or null if the SAMM library is not isInitialized
	 */
	@Override
	public String getFilePath()
	{
		return isSessionReady()?session.getEmbedPath():null;
	}

	/**
	 * <p>
	 * The function returns the total number of embedded files.
	 * </p>
	 * @return The number of files or 0 if the SAMM library is not isInitialized
	 */
	@Override
	public int getFileCount()
	{
		return isSessionReady()? session.getFileCount():0;
	}

	/**
	 * <p>
	 * This function sets the SAMM library callback.
	 * </p>
	 * @param callback The Callback to define with the control methods
	 */
	@Override
	public void setCallback(Callback callback)
	{
		// Stored as given; passing null replaces the default empty callback with null.
		this.callback = callback;
	}
}
