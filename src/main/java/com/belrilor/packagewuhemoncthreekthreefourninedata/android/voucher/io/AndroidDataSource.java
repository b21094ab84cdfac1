package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.io;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.ArtApplication;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act.ActDataInputStream;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act.ActTitle;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Version;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.IllegalEncodingException;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.SerialNumber;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.UnlockCode;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.WeightedStringComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Memory types are bit flags: 1 is the external card, 2 and 4 both select the app's private
 * "Omnio" directory, and 7 means any store with the card tried first. Several calls record where a
 * file was found in currentStorage, so later calls depend on the order of earlier ones.
 */
public class AndroidDataSource extends DataSource implements Comparator
{
    /** Storage reserved on the device */
    protected static final int	deviceMemoryOverhead = 512*1024;

    /** The version information */
    private Version readerVersion; 

    /** The application */
    private ArtApplication application;

    /** The registered title list */
    private List titleList = new ArrayList();

    /** The current destination for external data */
    private int currentStorage;

    /** The selected storage type */
    private int selectedMemoryType;

    // Data file extensions

    public static final String CFG_SUFFIX           = ".cfg";
    public static final String TOC_SUFFIX           = ".toc";
    public static final String TAG_SUFFIX           = ".tag";
    public static final String IDX_SUFFIX           = ".idx";
    public static final String ATTR_SUFFIX          = ".atr";
	public static final String TITLE_SUFFIX			= ".ttl";
	public static final String ACT_SUFFIX			= ".act";

    /*************************************************************************/
    /* Package interface */
    /*************************************************************************/

    /**
     * Create an Android data source
     *
     * @param application	the application
     */
    public static void installRuntime(ArtApplication application)
    {
        // Assigns the shared static DataSource instance, so every later DataSource user sees this
        // object.
        dataSource = new AndroidDataSource(application);
    }

    /*************************************************************************/
    /* Public interface */
    /*************************************************************************/

    /**
     * Get a list of the memory stores available from this data source
     *
     * @return a list of memory stores, empty if no store is available
     */
    public DataSource.MemoryStore[] listMemoryStores()
    {
        DataSource.MemoryStore[] memoryStore;
        // External counts 1 and internal counts 2, so 1 means card only, 2 means device only and 3
        // means both.
        int storeCount = 0;
        if (isMemoryIncluded(MEMORY_CARD) && isMemoryCardInstalled())
        {
        	storeCount++;
        }
        if (isMemoryIncluded(INTERNAL_CARD) || isMemoryIncluded(PERSISTENT_MEMORY))
        {
        	storeCount += 2;
        }
    	
        if (storeCount == 1)
        {
    		memoryStore = new DataSource.MemoryStore[1];
        	memoryStore[0] = new AndroidMemoryStore(MEMORY_CARD);
        }
        else
        if (storeCount == 2)
        {
    		memoryStore = new DataSource.MemoryStore[1];
        	memoryStore[0] = new AndroidMemoryStore(INTERNAL_CARD);
        }
        else
        if (storeCount == 3)
        {
    		memoryStore = new DataSource.MemoryStore[2];
        	memoryStore[0] = new AndroidMemoryStore(MEMORY_CARD);
        	memoryStore[1] = new AndroidMemoryStore(INTERNAL_CARD);
        }
        else
        {
        	memoryStore = new DataSource.MemoryStore[0];
        }
    	
        return memoryStore;
    }

    /**
     * Get a list of titles available from this data source
     *
     * @return A list of the available titles
     */
    public Title[] listTitles()
    {
        // titleList is rebuilt on every call.
        titleList = new ArrayList();
        File directory;
        // Card titles are added before device titles. A docId present in both stores is listed
        // twice.
        if (isMemoryIncluded(MEMORY_CARD) && isMemoryCardInstalled())
        {
        	directory = Environment.getExternalStorageDirectory();
            if (directory != null)
            {
                directory = new File(directory, "Omnio");
                addTitles(MEMORY_CARD, directory.listFiles(), titleList);
            }
        }
        if (isMemoryIncluded(INTERNAL_CARD) || isMemoryIncluded(PERSISTENT_MEMORY))
        {
        	directory = application.getDir("Omnio", Context.MODE_PRIVATE);
            if (directory != null)
            {
                addTitles(INTERNAL_CARD, directory.listFiles(), titleList);
            }
        }
        return (Title[]) titleList.toArray(new Title[0]);
    }

    /**
     * Reload the current data source
     */
    public void reload()
    {
        // Builds a new instance, so titleList, selectedMemoryType and currentStorage start over.
        // The device id is also computed again.
        installRuntime(application);
    }

    /**
     * Get the default character encoding for this device
     *
     * @return the default character encoding
     */
    public String getDefaultEncoding()
    {
        // ISO-8859-1 maps each byte to one char, so any byte sequence decodes without error.
        return "ISO-8859-1";
    }

    /**
     * Create a data input stream for the specified title and filename
     *
     * @return A DataInputStream for the file
     *
     * @exception IOException if the input stream cannot be opened
     */
    public ActDataInputStream openDataInputStream(String docId, String filename) throws IOException
    {
        InputStream is = openInputStream(docId, filename);
        return is!=null?new ActDataInputStream(is):null;
    }

    /**
     * Load the specified title
     *
     * @param docId		The documentId of the title
     * @param memType	The storage used for this document
     *
     * @return an ActTitle instance or null if it cannot be loaded
     */
    public ActTitle loadTitle(int memType, String docId)
    {
        InputStream is = null;
        ActTitle newTitle = null;
        try
        {
            is = openInputStream(memType, docId, "install.cfg");
            // The getFile call in openInputStream has just set currentStorage to the store holding
            // install.cfg. The version is therefore read from that same store.
            newTitle = new ActTitle(this, docId, new ActDataInputStream(is));
            newTitle.setVersion(readVersion(currentStorage, docId));
        }
        catch (Exception ex)
        {
            System.out.println("AndroidDataSource.loadTitle: "+ex);
            return null;
        }
        finally
        {
            close(is);
        }
        return newTitle;
    }

    /**
     * Load the specified type of document
     *
     * @return the typed Title instance
     */
    public Title loadTypeTitle(int memType, String docId)
    {
    	return loadTitle(memType, docId);
    }

    /**
     * Register the title represented by the specified filename into the
     * device, or device attached storage card.
     *
     * @param docId		The document identification for the title
     * @param version	The version of the document
     */
    public void register(String docId, String version)
    {
        OutputStream os = null;
        try
        {
            // The version file is written before loading, so the loaded title reads the new
            // version. setVersion below sets it again in case that read returned null.
            writeVersion(selectedMemoryType, docId, version);
            Title newTitle = loadTypeTitle(selectedMemoryType, docId);
            if (newTitle != null)
            {
            	((ActTitle)newTitle).setVersion(version);
                // An older entry with the same docId is removed first so the list holds one entry
                // per registered docId.
                deleteTitleFromList(docId);
                titleList.add(newTitle);
                titleListChanged();
            }
        }
        catch (Exception ex)
        {
            System.out.println("AndroidDataSource.register: "+ex);
        }
        finally
        {
            close( os );
        }
    }

    /**
     * Unregister the specified title and delete the data files
     *
     * @param docId		The document identification for the title
     */
    public void unregister(String docId)
    {
        File directory = null;
        if (isMemoryIncluded(MEMORY_CARD) && isMemoryCardInstalled())
        {
        	// A null filename makes getFile return the title directory itself, so the whole title
        	// is removed.
        	directory = getFile(MEMORY_CARD, docId, null, false);
            if (directory != null) delete(directory); 
        }
        if (isMemoryIncluded(INTERNAL_CARD) || isMemoryIncluded(PERSISTENT_MEMORY))
        {
        	directory = getFile(INTERNAL_CARD, docId, null, false);
            if (directory != null) delete(directory);
        }
        deleteTitleFromList(docId);
        titleListChanged();
    }

    /**
     * Rename the specified title and data filenames
     *
     * @param docId			The document identification for the title
     * @param oldFilename	The old filename
     * @param newFilename	The new filename
     *
     * @return true if the filename was changed
     */
    public boolean rename(String docId, String oldFilename, String newFilename)
    {
        File file;
        boolean status = false;
        if (isMemoryIncluded(MEMORY_CARD) && isMemoryCardInstalled())
        {
        	file = getFile(MEMORY_CARD, docId, oldFilename, false);
            if (file != null)
            {
                // The new name is resolved in the same directory, so only the file name changes.
                File newFile = new File(file.getParentFile(), newFilename);
                status = file.renameTo(newFile);
            }
        }
        if (isMemoryIncluded(INTERNAL_CARD) || isMemoryIncluded(PERSISTENT_MEMORY))
        {
        	file = getFile(INTERNAL_CARD, docId, oldFilename, false);
            if (file != null)
            {
                File newFile = new File(file.getParentFile(), newFilename);
                // Device memory is only renamed if the external rename did not succeed
                if (status || file.renameTo(newFile)) status = true;
            }
        }
        return status;
    }

    /**
     * Delete the specified data file of a title
     *
     * @param docId			The document identification for the title
     * @param filename		The filename
     *
     * @return true if the filename was deleted
     */
    public boolean delete(String docId, String filename)
    {
        File file;
        boolean status = false;
        if (isMemoryIncluded(MEMORY_CARD) && isMemoryCardInstalled())
        {
        	file = getFile(MEMORY_CARD, docId, filename, false);
            if (file != null) if (delete(file)) status = true;
        }
        if (isMemoryIncluded(INTERNAL_CARD) || isMemoryIncluded(PERSISTENT_MEMORY))
        {
        	file = getFile(INTERNAL_CARD, docId, filename, false);
            if (file != null)
            {
                // Device memory is only deleted if the external delete did not succeed
                if (status || delete(file)) status = true;
            }
        }
        return status;
    }

    /**
     * Write the version string to the version file 
     *
     * @param memType		The memory type
     * @param docId			The document identification for the title
     * @param version		The title's version
     */
    private void writeVersion(int memType, String docId, String version)
    {
        OutputStream os = null;
        try
        {
            os = openOutputStream(memType, docId, "version.txt");
            os.write(version.getBytes());
        }
        catch (Exception ex)
        {
            System.out.println("AndroidDataSource.writeVersion: "+ex);
        }
        finally
        {
            close(os);
        }
    }

    /**
     * Read the version string from the version file
     *
     * @param memType		The memory type
     * @param docId			The document identification for the title
     *
     * @return version string
     */
    private String readVersion(int memType, String docId)
    {
        String s = null;
        InputStream is = null;
        try
        {
            // At most 20 bytes are read in one call, so longer version strings are cut short. A
            // missing or empty file makes this throw, and null is returned.
            byte[] bytes = new byte[20];
            is = openInputStream(memType, docId, "version.txt");
        	int bytesRead = is.read(bytes);
        	s = new String(bytes, 0, bytesRead);
        }
        catch (Exception ex)
        {
            System.out.println("AndroidDataSource.readVersion: "+ex);
        }
        finally
        {
            close( is );
        }
        return s;
    }

    /**
     * Called when the memory changes while loading
     */
    public void memoryChanged()
    {
        titleListChanged();
    }

    /**
     * Get a directory listing of the the specified title and filename
     *
     * @param memType The memory type
     * @param docId	The document id
     * @param prefix The prefix for matching files
     *
     * @return A list of the filenames
     */
    public String []listFiles(int memType, String docId, String prefix)
    {
        // Find the title
    	File file = getFile(memType, docId, null, false);
        return (file!=null)? file.list(new FilenameFilter() {
            public boolean accept (File dir, String name) {
              // Prefix match that ignores case. A null prefix throws here.
              return (name.regionMatches (true, 0, prefix, 0, prefix.length()));
            }
        }):null;
    }

    /**
     * @see DataSource#getTitleSize
     */
    public int getTitleSize(int memType, String docId)
    {
    	File documentDirectory = getFile(memType, docId, null, false);
        return getSize(documentDirectory);
    }

    /**
     * @see DataSource#getDataSize
     */
    public int getDataSize(int memType, String docId, String filename)
    {
    	File dataFile = getFile(memType, docId, filename, false);
        return getSize(dataFile);
    }

    /**
     * Get a unique device identifier
     *
     * The identifier is derived from the telephony id, the WiFi MAC address
     * or the Android id, whichever is available first.
     *
     * @return "A" followed by 9 scrambled characters
     */
    public String getDeviceId()
    {
        // Only the low 32 bits of each value reach binId below.
        long[] idNum = new long[2];
        try
        {
        	String androidId = null;
        	String telephonyId = null;

            // The id is read twice and kept only if both reads agree.
            TelephonyManager telMan = (TelephonyManager)application.getSystemService("phone");
            if (telMan != null)
            {
            	telephonyId = telMan.getDeviceId();
  				String id2 = telMan.getDeviceId();
  				// Reject a phone type of None, a null or empty telephony identifier,
  				//  an id starting with all 0's, or one that differs between reads
  				if (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && telephonyId != null && telephonyId.length() != 0 && !telephonyId.startsWith("0000000000") && telephonyId.equals(id2))
  				{
  					androidId = telephonyId;
  				}
            }
            if (androidId == null)
            {
          	    WifiManager myWifiManager = (WifiManager) application.getSystemService("wifi");
          	    WifiInfo myWifiInfo = null;
          	    boolean wifiEnabled = false;
          	    if (myWifiManager != null)
          	    {
          		    wifiEnabled = myWifiManager.isWifiEnabled();
          		    // Wi-Fi is switched on for the MAC read when it was off. It is switched back
          		    // off below.
          		    if (!wifiEnabled) myWifiManager.setWifiEnabled(true);
          		    myWifiInfo = myWifiManager.getConnectionInfo();
          	    }

            	if (myWifiInfo != null)
                {
            	    // Reject null, empty, all 0's or unstable MAC addresses
                	String mac = myWifiInfo.getMacAddress();
                	String macTestCopy = myWifiInfo.getMacAddress();
                	if (mac != null && mac.length() != 0 && !mac.startsWith("0000000000") && mac.equals(macTestCopy))
                	{
                		androidId = mac;
                	}
                }
                // Restore the WiFi to the previous enabled or disabled state
                if (!wifiEnabled && myWifiManager != null) myWifiManager.setWifiEnabled(wifiEnabled);                
            }

            if (androidId == null)
            {
	        	androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

     		// If no source gave a value, the rejected telephony id is used anyway. If that is null
     		// too, the length call throws, and the result is "Cannot determine device
     		// identification".
     		if (androidId == null)
      		{
      			androidId = telephonyId;
      		}

     		int len = androidId.length();
        	char[]buf = new char[len];
        	// Keeps only hex digits. Any a-f or an 'x' switches the whole string to base 16;
        	// otherwise it is read as decimal. Separators such as ':' are dropped.
        	int radix = 10;
        	int i, u = 0;
        	for (i=0; i<len; i++)
        	{
        		char c = androidId.charAt(i);
        		c = Character.toLowerCase(c);
        		if (c >= '0' && c <= '9')
        		{
        			buf[u++] = c;
        			// Keep decimal
        		}
        		else
        		if (c >= 'a' && c <= 'f')
        		{
        			buf[u++] = c;
        			radix = 16;
        		}
        		else
        		// Set radix to 16 if there is an 'x'
        		if (c == 'x')
        		{
        			radix = 16;
        		}
        	}
        	len = u;
        	
        	androidId = new String(buf, 0, len);
        	// Example: MAC "00:1A:2B:3C:4D:5E" filters to "001a2b3c4d5e" (length 12, base 16).
        	// idNum[0] parses "00" and idNum[1] parses "1a2b3c4d5", the nine characters before the
        	// last one. A 15-digit decimal id "356938035643809" gives "35693" and "803564380".
        	if (len > 10) {
            	idNum[0] = Long.parseLong(androidId.substring(0, len-10), radix);
            	idNum[1] = Long.parseLong(androidId.substring(len-10, len-1), radix);
        	} else {
            	// With ten or fewer digits, both halves hold the same value. An empty string or a
            	// value too large for a long throws, and the result is "Cannot determine device
            	// identification".
            	idNum[0] = Long.parseLong(androidId, radix);
            	idNum[1] = Long.parseLong(androidId, radix);
        	}
        }
    	catch (Exception ex)
    	{
    		throw new RuntimeException("Cannot determine device identification");
    	}

        // Convert to bytes
        byte []binId = new byte[8];
        // Big-endian packing: bytes 0-3 take bits 31-0 of idNum[0], and bytes 4-7 take bits 31-0
        // of idNum[1].
        binId[0] = (byte)((idNum[0] >> 24) & 0xff);
        binId[1] = (byte)((idNum[0] >> 16) & 0xff);
        binId[2] = (byte)((idNum[0] >> 8)  & 0xff);
        binId[3] = (byte)(idNum[0]         & 0xff);
        binId[4] = (byte)((idNum[1] >> 24) & 0xff);
        binId[5] = (byte)((idNum[1] >> 16) & 0xff);
        binId[6] = (byte)((idNum[1] >> 8)  & 0xff);
        binId[7] = (byte)(idNum[1]         & 0xff);

        // Scramble the bytes
        UnlockCode u5 = new UnlockCode(null);
        try
        {
            String deviceIdString = u5.unpack5(binId, 0, binId.length, true);
            int len = deviceIdString.length();
            // Keeps the last nine characters after an "A", giving a 10-character id.
            return "A"+deviceIdString.substring(len-9, len);
        }
        catch (IllegalEncodingException ex)
        {
            throw new RuntimeException("Illegal encoding during device identification");
        } 
    }
    
    /**
     * Get the raw device identifier, taken from the telephony id,
     * the WiFi MAC address or the Android id
     *
     * @return the device identifier
     */
    public String getUUId(){
        // Same source order and checks as getDeviceId, but the value is returned unfiltered and
        // unscrambled.
        String androidId = null;
        String telephonyId = null;

        try
        {
            TelephonyManager telMan = (TelephonyManager)application.getSystemService("phone");
            if (telMan != null)
            {
            	telephonyId = telMan.getDeviceId();
				String id2 = telMan.getDeviceId();
				// Reject a phone type of None, a null or empty telephony identifier,
				//  an id starting with all 0's, or one that differs between reads
				if (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && telephonyId != null && telephonyId.length() != 0 && !telephonyId.startsWith("0000000000") && telephonyId.equals(id2) )
				{
					androidId = telephonyId;
				}
            }
            if (androidId == null)
            {
          	    WifiManager myWifiManager = (WifiManager) application.getSystemService("wifi");
          	    WifiInfo myWifiInfo = null;
          	    boolean wifiEnabled = false;
          	    if (myWifiManager != null)
          	    {
          		    wifiEnabled = myWifiManager.isWifiEnabled();
          		    if (!wifiEnabled) myWifiManager.setWifiEnabled(true);
          		    myWifiInfo = myWifiManager.getConnectionInfo();
          	    }

            	if (myWifiInfo != null)
                {
            	    // Reject null, empty, all 0's or unstable MAC addresses
                	String mac = myWifiInfo.getMacAddress();
                	String macTestCopy = myWifiInfo.getMacAddress();
                	if (mac != null && mac.length() != 0 && !mac.startsWith("0000000000") && mac.equals(macTestCopy))
                	{
                		androidId = mac;
                	}
                }
                // Restore the WiFi to the previous enabled or disabled state
                if (!wifiEnabled && myWifiManager != null) myWifiManager.setWifiEnabled(wifiEnabled);
            }
            if (androidId == null)
            {
            	androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Cannot determine device identification");
        }
 		if (androidId == null)
  		{
  			androidId = telephonyId;
  		}
        
 		return androidId;
    }

    /**
     * Get the identification of the device
     */
    public String getDeviceName()
    {
        return Build.MODEL;
    }
    
    /**
     * Get the operatingSystem identification of the device
     */
    public String getOsId()
    {
        return "and"; //for android
    }
    
    /**
     * Get the Device OS Version
     */
    public String getDeviceOSVersion()
    {
    	// In this case we will get the version number string returned to us
        return Build.VERSION.RELEASE;
    }

    /**
     * Get the reader version, perhaps different from device name
     */
    public Version getReaderVersion()
    {
    	return readerVersion;
    }
    
    /**
     * Return the reader name
     *
     * @return A reader name
     */
    public String getReaderType() {
        return "creader_android";
    }

    /**
     * Determine if a memory card is installed
     *
     * @return true if a memory card is installed
     */
    public boolean isMemoryCardInstalled()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Has the active media changed for titles being loaded
     *
     * @return true if the media changes
     */
    public boolean didMediaChange()
    {
        // True only when the title store in use is the card and the card is no longer mounted.
        return currentStorage == MEMORY_CARD && !isMemoryCardInstalled();
    }

	/**
     * Check if available in the external memory, falling back to device memory
     *
	 * @return the available bytes minus the required bytes
	 */
	public long checkAvailableMemory(int addBytes, String[] docIdsToDelete)
    {
        long status = 0;
		// The card is tried first. If it is absent or lacks room (result <= 0), device memory is
		// checked instead. The chosen store becomes selectedMemoryType, which later writes and
		// register use.
		if (isMemoryIncluded(MEMORY_CARD) && isMemoryCardInstalled())
		{
			selectedMemoryType = MEMORY_CARD;
            currentStorage = selectedMemoryType;
			status = checkAvailableMemory(selectedMemoryType, addBytes, docIdsToDelete);
		}
		if (status <= 0)
		{
			selectedMemoryType = INTERNAL_CARD;
            currentStorage = selectedMemoryType;
			status = checkAvailableMemory(selectedMemoryType, addBytes, docIdsToDelete);		
		}
        return status;
    }

    /**
     * Compare with a partial string
     *
     * @param a The original string
     * @param b The search string (imprecise)
     */
    public int comparePartial(String a, String b)
    {
    	return WeightedStringComparator.getInstance().comparePartial(a, b);
    }
 
    /**
     * @see DataSource#listSerialNumbers
     */
    public SerialNumber []listSerialNumbers() { return null; }

    /**
     * @see DataSource#deleteSerialNumber
     */
    public boolean deleteSerialNumber(SerialNumber sn) { return false; }
 
	/**
	 * Compare (sort) the elements
	 *
	 * @param a The first byte[] to compare
	 * @param b The second byte[] to compare
	 *
	 * @return less than 0 if a is less than b, 0 if they match,
	 *         and greater than 0 if a is greater than b
	 */
	public int compare(Object a, Object b)
	{
	   return WeightedStringComparator.getInstance().compare(a,b);
	}

	/**
	 * Compare (sort) the elements
	 *
	 * @param a The first String to compare
	 * @param b The second String to compare
	 *
	 * @return less than 0 if a is less than b, 0 if they match,
	 *         and greater than 0 if a is greater than b
	 */
	public int compare(String a, String b)
	{
		int r = -1;
		try
		{
			// ISO-8859-1 is a charset every Java runtime supports, so the catch never runs in
			// practice. r stays -1 only if it does.
			r = compare(a.getBytes("ISO-8859-1"), b.getBytes("ISO-8859-1"));
		}
		catch (UnsupportedEncodingException ex)
		{
		}
		return r;
	}

    /**
     * Open an input stream for the specified title file in any memory
     */
    public InputStream openInputStream(String docId, String filename) throws IOException
    {
        // ANY_MEMORY sets every memory bit, so the card is searched first, then device memory.
        return openInputStream(ANY_MEMORY, docId, filename);
    }

    /**
     * Open an input stream for the specified title file
     *
     * @return the input stream or null if the file does not exist
     */
    public InputStream openInputStream(int memType, String docId, String filename) throws IOException
    {
        File inputFile = getFile(memType, docId, filename, false);
        // A null return means the file does not exist in any allowed store. This happens instead
        // of a FileNotFoundException.
        return (inputFile!=null)?new FileInputStream(inputFile):null;
    }

    /**
     * Open an output stream for the specified title file in the selected memory
     */
    public OutputStream openOutputStream(String docId, String filename) throws IOException
    {
        return openOutputStream(selectedMemoryType, docId, filename);
    }

    /**
     * Open an output stream for the specified title file, creating directories as needed
     *
     * @return the output stream or null if the file cannot be created
     */
    public OutputStream openOutputStream(int memType, String docId, String filename) throws IOException
    {
        File outputFile = getFile(memType, docId, filename, true);
        // getFile only creates the parent directories. FileOutputStream creates or truncates the
        // file itself.
        return (outputFile!=null)?new FileOutputStream(outputFile):null;
    }

    /**
     * Open an appending output stream for the specified title file in any memory
     */
    public OutputStream openOutputStreamAndAppend(String docId, String filename) throws IOException
    {
        return openOutputStreamAndAppend(ANY_MEMORY, docId, filename);
    }

    /**
     * Open an appending output stream for the specified title file
     *
     * @return the output stream or null if the file cannot be created
     */
    public OutputStream openOutputStreamAndAppend(int memType, String docId, String filename) throws IOException
    {
        File outputFile = getFile(memType, docId, filename, true);
        return (outputFile!=null)?new FileOutputStream(outputFile, true):null;
    }

    /**
     * Get a file URL for the specified title file in the current storage
     */
    public String getUrlFor(String docId, String filename) throws IOException
    {
        // create is true, so the title directory is made in the current store if it is missing.
        // With no current store (0) any store is used, the card first.
        File file = getFile(currentStorage != 0 ? currentStorage : ANY_MEMORY, docId, filename, true);
        return Uri.fromFile(file).toString();
    }

    /**
     * Get the current storage type
     */
    public int getMemoryType()
    {
        return currentStorage;
    }
 
    /*************************************************************************/
    /* Helper methods */
    /*************************************************************************/

    /**
     * Create the Android data source
     */
    private AndroidDataSource(ArtApplication application)
    {
        this.application = application;
        try
        {
        	// A missing package or version leaves readerVersion null. getReaderVersion then
        	// returns null.
        	PackageInfo pi = application.getPackageManager().getPackageInfo("com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui", 0);
            this.readerVersion = new Version(pi.versionName);
        }
        catch (Exception ex)
        {
            System.out.println("AndroidDataSource: "+ex);
        }

        // Compute a unique identification for this particular device
        this.getDeviceId();
    }

    /**
     * Add titles from the specified list of files. Each directory
     * with an install.cfg file is loaded as a title and
     * added to the specified list.
     *
     * @param memType the memory type of the files
     * @param files the array of title directories
     * @param tlist the current list of titles
     */
    private void addTitles(int memType, File files[], List tlist)
    {
        if (files != null)
        {
            for (int t=0; t<files.length; t++)
            {
                File td = files[t];
                // Only subdirectories count as titles, and the directory name is the docId. A
                // directory without a readable install.cfg is logged and skipped.
                if (td.isDirectory())
                {
                    InputStream is = null;
                    File cfg = new File(td, "install.cfg");
                    try
                    {
                        is = new FileInputStream(cfg);
                        String docId = td.getName();
                        ActTitle newTitle = new ActTitle(this, docId, new ActDataInputStream(is));
                        newTitle.setVersion(readVersion(memType, docId));
                        tlist.add( newTitle );
                    }
                    catch (Exception ex)
                    {
                        System.out.println("AndroidDataSource.addTitles: "+ex);
                    }
                    finally
                    {
                        close( is );
                    }
                }
            }
        }
    }

    /**
     * Get the storage space used by this file or directory
     *
     * @param file	The file or directory
     *
     * @return storage space used by this file or directory
     */
    private int getSize(File file)
    {
        int size = 0;
        if (file != null && file.exists())
        if (file.isFile())
        {
            // Sizes are summed as int, so totals above Integer.MAX_VALUE (about 2 GB) wrap around.
            size = (int)file.length();
        }
        else
        if (file.isDirectory())
        {
            // The directory entry's own length is counted as well as its contents.
            size = (int)file.length();
            File []files = file.listFiles();
            for (int f=0, l=files.length; f<l; f++)
            {
                size += getSize( files[f] );
            }
        }
        return size;
    }

    /**
     * Delete the title from the title list
     *
     * @param docId The document identification for the title
     */
    private void deleteTitleFromList(String docId)
    {
        int len = titleList.size();
        for (int i=0; i<len; i++)
        {
            Title t = (Title) titleList.get(i);
            if (t.getDocumentId().equals(docId))
            {
                // Only the first match is removed. The break also avoids stepping past the
                // shortened list.
                titleList.remove(i);
                break;
            }
        }
    }

    /** 
     * Delete the specified file or directory
     *
     * @param file the file or directory
     *
     * @return true if the file or directory itself was deleted
     */
    private boolean delete(File file)
    {
        if (file.isDirectory())
        {
        	// Children go first because File.delete fails on a non-empty directory. Their results
        	// are ignored.
        	File []files = file.listFiles();
        	int len = files.length;
            for (int i=0; i<len; i++)
            {
                delete(files[i]);
            }
        }
        return file.delete();
    }

    /**
     * Check for the availability of the specified space in the
     * given memory store.
     *
     * @param memType	The memory type 
     * @param addBytes	The additional bytes to be added
     * @param docIdsToDelete Documents that will be deleted
     *
	 * @return the available bytes minus the required bytes
     */
	public long checkAvailableMemory(int memType, int addBytes, String[] docIdsToDelete)
	{
        // A missing root directory leaves -1, so the result is -1 - addBytes.
        long status = -1;
        File directory;
        if (memType == MEMORY_CARD)
        {
        	directory = Environment.getExternalStorageDirectory();
        }
        else
        {
        	directory = Environment.getDataDirectory();
        }

        if (directory.exists())
        {        	
        	StatFs stat = new StatFs(directory.getAbsolutePath());
        	// The cast to long comes before the multiply to avoid int overflow on large stores.
        	status = (long)stat.getAvailableBlocks() * stat.getBlockSize();
        	status -= deviceMemoryOverhead;
        	// docIdsToDelete must not be null. Space held by titles about to be deleted counts
        	// toward the need. Example: 10,485,760 free - 524,288 overhead = 9,961,472. A
        	// 2,000,000-byte add with a 500,000-byte title deleted returns 9,961,472 - 1,500,000 =
        	// 8,461,472.
        	int len = docIdsToDelete.length;
        	// getFile records the store it finds, so the current store is kept around the loop.
        	int storage = currentStorage;
            for (int i=0; i<len; i++)
            {
            	File documentDirectory = getFile(memType, docIdsToDelete[i], null, false);
            	int docSize = getSize(documentDirectory);
            	addBytes -= docSize;
            }
            currentStorage = storage;
        }
        return status-addBytes;
	}

    /**
     * Create a file specification for the specified file
     *
     * @param memType	The memorytype to use
     * @param docId			The document identification
     * @param filename		The filename
     * @param create		Create on access
     */
    private File getFile(int memType, String docId, String filename, boolean create)
    {
    	File dataFile = null;
        // The card is used only while mounted. If the path cannot be resolved there, device memory
        // is tried when the mask allows it.
        if ((memType&MEMORY_CARD) == MEMORY_CARD && isMemoryCardInstalled())
        {
        	dataFile = Environment.getExternalStorageDirectory();
            if (dataFile != null)
            {
            	dataFile = new File(dataFile, "Omnio/"+docId);
            	currentStorage = MEMORY_CARD;
                dataFile = getFile(dataFile, filename, create);
            }
        }
        if (dataFile == null && (memType&(PERSISTENT_MEMORY|INTERNAL_CARD)) != 0)
        {
        	File dir = application.getDir("Omnio", Context.MODE_PRIVATE);
        	if (dir != null)
            {
            	dir = new File(dir, docId);
            	currentStorage = INTERNAL_CARD;
            	dataFile = getFile(dir, filename, create);
            }
        }
        if (dataFile == null)
        {
        	// 0 records that no store held, or could create, the path.
        	currentStorage = 0;
        }
        return dataFile;
    }

    private File getFile(File dataFile, String filename, boolean create)
    {
    	if (dataFile != null)
        {
    		File f;
    		// A null filename asks for the title directory, which is created with all parents when
    		// create is true.
    		if (filename == null)
    		{
    			f = dataFile;
    			if (dataFile.exists() ||
    				(create && dataFile.mkdirs())) dataFile = f;
    			else dataFile = null;
    		}
    		else
    		{
    			f = new File(dataFile, filename);
    			File p = f.getParentFile();
    			// An existing file is returned even when create is false. On create only the
    			// parent directories are made, not the file.
    			if (f.exists() || 
                    (create && (p.exists() || p.mkdirs()))
                ) dataFile = f;
                else dataFile = null;
    		}
        }
        return dataFile;
    }

    /** The android memory store */
    public class AndroidMemoryStore extends DataSource.MemoryStore
    {
    	/**
    	 * Create an AndroidMemoryStore
    	 *
    	 * @param memType The type of the memory
    	 */
    	AndroidMemoryStore(int memType)
    	{
    		// memoryType uses the same bit values as the outer class: 1 for the card, 4 for device
    		// memory.
    		memoryType = memType;
    	}

	    /**
	     * @see DataSource#checkAvailableMemory
	     */
        public long checkAvailableMemory(int addBytes, String[] docIdsToDelete)
        {
    		return 0;
    	}

	    /**
	     * @see DataSource#listTitles
	     */
    	protected Title[] listTitles() 
    	{
    		List tlist = new ArrayList();
    		File directory;
    		if (getMemoryType() == MEMORY_CARD)
    		{
            	directory = Environment.getExternalStorageDirectory();
    			if (directory != null)
    			{
        		    directory = new File(directory, "Omnio");
		            addTitles(MEMORY_CARD, directory.listFiles(), tlist);
    			}
    		}
    		else
    		{
            	directory = application.getDir("Omnio", Context.MODE_PRIVATE);
            	if (directory != null)
            	{
                    addTitles(getMemoryType(), directory.listFiles(), tlist);
            	}
    		}
    		return (Title[]) tlist.toArray(new Title[0]);
        }
		
    	/**
    	 * TitleMemory is not available in the Android memory store
    	 *
    	 * @return null
    	 */
        protected DataSource.TitleMemory createTitleMemory(String docId)
        {
        	return null;
        }

    	/**
    	 * TitleMemory is not available in the Android memory store
    	 *
    	 * @return false
    	 */
        protected boolean deleteTitleMemory(String docId)
        {
        	return false;
        }
    }
}
