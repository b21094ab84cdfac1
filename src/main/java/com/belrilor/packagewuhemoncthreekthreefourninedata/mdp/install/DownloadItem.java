/*
 * Holds the description of one downloadable product and performs its download. Callers fill the
 * item through package-level setters, or copy it from another item, and then call download().
 * download() opens the archive at serverName plus fileName and unzips each entry into the
 * DataSource under the document id. It checks each entry's CRC32 and finally registers the
 * document with its version. cancel() and showError() share the error flag: cancel() sets it to
 * stop the copy loops, and showError() also records the exception that getErrorMessage() reports;
 * an optional progress tracker follows each step.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Version;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.WebConnector;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.DateUtils;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ProgressTracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class is a container for data downloaded from the server.
 *
 */

public final class DownloadItem {
   //{{{
   private ProgressTracker progressTracker;
   /**
    * Used only by hide(), which passes it this item's document id; the constructors and copyFrom()
    * just carry it over.
    */
   private AbstractController controller;
   /**
    * Comparison data for isOutOfDate() and isFree(). When null, isFree() is true, and
    * isOutOfDate() is true if this item has a version and release date.
    */
   private DownloadInfo downloadInfo;
   /**
    * Document id stored for callers; this class only keeps and returns it.
    */
   private String toDeleteDocumentId;
   private String creatorId;
   private String typeId;
   private Version version;
   /**
    * Kept as a Calendar so the Date setter can truncate it to midnight; the getter hands out a
    * Date from getTime().
    */
   private Calendar releaseDate;
   private Calendar pushDate;
   private String productName;
   private String productKey;
   private String serverName;
   private String fileName;
   /**
    * Stays 0 until setFileSize() receives a parsable number.
    */
   private int fileSize;
   /**
    * Maximum for the download progress bar, measured against the total of unpacked bytes over all
    * entries.
    */
   private int deviceSize;
   private String tagLine;
   private String tagUrl;
   /**
    * Cleared by hide() together with setting hidden.
    */
   private boolean included;
   private boolean hidden;
   /**
    * Set by cancel() and by showError(). download() resets it at its start and checks it between
    * chunks, so a cancel() during a download stops the copy at the next read.
    */
   private boolean error;
   /**
    * Last failure recorded by showError(); getErrorMessage() builds its text from it.
    */
   private Exception errorException;
   //}}}

   //{{{ DownloadItem() constructor
   public DownloadItem(AbstractController controller) {
      this.controller = controller;
   }
   //}}}

   //{{{ DownloadItem(DownloadInfo) constructor
   public DownloadItem(AbstractController controller, DownloadInfo downloadInfo) {
      this.controller = controller;
      // The tag line and URL are copied out of the info unless it is null.
      setProductInfo(downloadInfo);
   }
   //}}}

   //{{{ DownloadItem(DownloadItem) constructor
   public DownloadItem(DownloadItem other) {
      // Copies identity, version, dates, tag fields and the hidden flag; name, key, server, file,
      // sizes, tracker and the included and error flags start at their defaults.
      controller = other.controller;
      downloadInfo = other.downloadInfo;
      creatorId = other.creatorId;
      typeId = other.typeId;
      version = other.version;
      releaseDate = other.releaseDate;
      pushDate = other.pushDate;
      tagLine = other.tagLine;
      tagUrl = other.tagUrl;
      hidden = other.hidden;
   }
   //}}}

   //{{{ setProgressTracker() method
   /**
    * Sets the progress tracker to receive download progress notifications.
    */
   public void setProgressTracker(ProgressTracker tracker) {
      progressTracker = tracker;
   }
   //}}}

   //{{{ setProductInfo() method
   void setProductInfo(DownloadInfo downloadInfo) {
      this.downloadInfo = downloadInfo;
      if (downloadInfo != null) {
         tagLine = downloadInfo.getTagLine();
         tagUrl = downloadInfo.getTagUrl();
      }
   }
   //}}}

   //{{{ getDownloadInfo()
   public DownloadInfo getDownloadInfo() {
      return downloadInfo;
   }
   //}}}

   //{{{ setDeleteBeforeDownload() method
   void setDeleteBeforeDownload(String deleteDocId) {
      toDeleteDocumentId = deleteDocId;
   }
   //}}}

   //{{{ getDeleteBeforeDownload() method
   public String getDeleteBeforeDownload() {
      return toDeleteDocumentId;
   }
   //}}}

   //{{{ setCreatorId() method
   void setCreatorId(String id) {
      creatorId = id;
   }
   //}}}

   //{{{ getCreatorId() method
   public String getCreatorId() {
      return creatorId;
   }
   //}}}

   //{{{ setTypeId() method
   void setTypeId(String id) {
      typeId = id;
   }
   //}}}

   //{{{ getTypeId() method
   public String getTypeId() {
      return typeId;
   }
   //}}}

   //{{{ isRegularProduct() method
   public boolean isRegularProduct() {
      // Exact match, so a null typeId gives false.
      return "DATA".equals(typeId);
   }
   //}}}

   //{{{ isChannelProduct() method
   public boolean isChannelProduct() {
      // The null check comes first because startsWith would throw on null.
      return typeId != null && typeId.startsWith("DT");
   }
   //}}}

   //{{{ getDocumentId() method
   public String getDocumentId() {
      // Plain concatenation: creator "AB" and type "CD" give "ABCD", and a missing part appears as
      // the text "null". download() builds the same id for the DataSource.
      return creatorId + typeId;
   }
   //}}}

   //{{{ setVersion() method
   void setVersion(String version) {
      this.version = new Version(version);
   }
   //}}}

   //{{{ setVersion() method
   void setVersion(Version version) {
      this.version = version;
   }
   //}}}

   //{{{ getVersion() method
   public Version getVersion() {
      return version;
   }
   //}}}

   //{{{ setReleaseDate() method
   void setReleaseDate(String dateString) {
      // Null clears the date, so getReleaseDate() returns null and isOutOfDate() returns false.
      if (dateString == null) {
         releaseDate = null;
      }
      else {
         releaseDate = DateUtils.parseDottedDate(dateString);
      }
   }
   //}}}

   //{{{ setReleaseDate() method
   void setReleaseDate(Date date) {
      // Truncates the moment to local midnight, so 14:35:10.250 becomes 00:00:00.000 on the same
      // day. HOUR and AM_PM are zeroed along with HOUR_OF_DAY so that whichever hour fields the
      // Calendar resolves from give zero.
      releaseDate = Calendar.getInstance();
      releaseDate.setTime(date);
      releaseDate.set(Calendar.HOUR_OF_DAY, 0);
      releaseDate.set(Calendar.HOUR, 0);
      releaseDate.set(Calendar.AM_PM, 0);
      releaseDate.set(Calendar.MINUTE, 0);
      releaseDate.set(Calendar.SECOND, 0);
      releaseDate.set(Calendar.MILLISECOND, 0);
   }
   //}}}

   //{{{ getReleaseDate() method
   public Date getReleaseDate() {
      return releaseDate == null ? null : releaseDate.getTime();
   }
   //}}}

   //{{{ setPushDate() method
   void setPushDate(String dateString) {
      pushDate = DateUtils.parseDottedDate(dateString);
   }
   //}}}

   //{{{ setPushDate() method
   void setPushDate(Date date) {
      // Same midnight truncation as setReleaseDate(Date).
      pushDate = Calendar.getInstance();
      pushDate.setTime(date);
      pushDate.set(Calendar.HOUR_OF_DAY, 0);
      pushDate.set(Calendar.HOUR, 0);
      pushDate.set(Calendar.AM_PM, 0);
      pushDate.set(Calendar.MINUTE, 0);
      pushDate.set(Calendar.SECOND, 0);
      pushDate.set(Calendar.MILLISECOND, 0);
   }
   //}}}

   //{{{ getPushDate() method
   public Date getPushDate() {
      return pushDate == null ? null : pushDate.getTime();
   }
   //}}}

   //{{{ setProductName() method
   void setProductName(String name) {
      productName = name;
   }
   //}}}

   //{{{ getProductName() method
   public String getProductName() {
      return productName;
   }
   //}}}

   //{{{ setProductKey() method
   void setProductKey(String key) {
      productKey = key;
   }
   //}}}

   //{{{ getProductKey() method
   public String getProductKey() {
      return productKey;
   }
   //}}}

   //{{{ setServerName() method
   void setServerName(String name) {
      serverName = name;
   }
   //}}}

   //{{{ getServerName() method
   public String getServerName() {
      return serverName;
   }
   //}}}

   //{{{ setFileName() method
   void setFileName(String name) {
      fileName = name;
   }
   //}}}

   //{{{ getFileName() method
   public String getFileName() {
      return fileName;
   }
   //}}}

   //{{{ setFileSize() method
   void setFileSize(String size) {
      try {
         // Text that is not a whole number, including null, throws NumberFormatException, which is
         // swallowed. The previous size is kept (0 at first), so "12a" leaves fileSize unchanged.
         fileSize = Integer.parseInt(size);
      }
      catch (NumberFormatException nfex) {
      }
   }
   //}}}

   //{{{ getFilesize() method
   public int getFilesize() {
      return fileSize;
   }
   //}}}

   //{{{ setDeviceSize() method
   void setDeviceSize(String size) {
      try {
         // Same rule as setFileSize(): an unparsable value keeps the previous device size.
         deviceSize = Integer.parseInt(size);
      }
      catch (NumberFormatException nfex) {
      }
   }
   //}}}

   //{{{ getDeviceSize() method
   public int getDeviceSize() {
      return deviceSize;
   }
   //}}}

   //{{{ setTagLine() method
   public void setTagLine(String tagLine) {
      this.tagLine = tagLine;
   }
   //}}}

   //{{{ getTagLine() method
   public String getTagLine() {
      return tagLine;
   }
   //}}}

   //{{{ setTagUrl() method
   public void setTagUrl(String tagUrl) {
      this.tagUrl = tagUrl;
   }
   //}}}

   //{{{ getTagUrl() method
   public String getTagUrl() {
      return tagUrl;
   }
   //}}}

   //{{{ hasTagUrl() method
   public boolean hasTagUrl() {
      return tagUrl != null && tagUrl.length() > 7;
   }
   //}}}

   //{{{ setIncluded() method
   public void setIncluded(boolean b) {
      included = b;
   }
   //}}}

   //{{{ isIncluded() method
   public boolean isIncluded() {
      return included;
   }
   //}}}

   //{{{ isOutOfDate() method
   /**
    * Returns if the installed resource is out of date.
    */
   public boolean isOutOfDate() {
      // An item with no version or no release date is never reported out of date.
      if (version == null || releaseDate == null) {
         return false;
      }
      // With a version and date but nothing to compare against, the item counts as out of date.
      if (downloadInfo == null) {
         return true;
      }
      Version version = downloadInfo.getVersion();
      Date releaseDate = downloadInfo.getReleaseDate();
      // True also when the info lacks a version or date. Otherwise a valid info version decides
      // through greaterThan; an invalid one falls back to dates, so a release date of the 5th
      // against the 3rd gives true.
      return version == null || releaseDate == null
         || (version.isValid() && this.version.greaterThan(version))
         || (!version.isValid() && getReleaseDate().getTime() > releaseDate.getTime());
   }
   //}}}

   //{{{ hide() method
   /**
    * Hides this resource from this account.
    */
   public void hide() {
      // The controller is told first, then the local flags take the item out of the selection.
      controller.hideResourceInDownload(getDocumentId());
      included = false;
      hidden = true;
   }
   //}}}

   //{{{ isHidden() method
   /**
    * Returns if this resource is hidden from this account.
    */
   public boolean isHidden() {
      return hidden;
   }
   //}}}

   //{{{ isFree() method
   /**
    * Returns true if there is no download info
    * or the download info is marked as free.
    */
   public boolean isFree() {
      return downloadInfo == null || downloadInfo.isFree();
   }
   //}}}

   //{{{ copyFrom() method
   public void copyFrom(DownloadItem other) {
      // Copies a different set than the copy constructor: product name, server, file and size
      // fields are included, while pushDate, productKey, hidden, included and the tracker keep
      // this item's values.
      controller = other.controller;
      downloadInfo = other.downloadInfo;
      creatorId = other.creatorId;
      typeId = other.typeId;
      version = other.version;
      releaseDate = other.releaseDate;
      productName = other.productName;
      serverName = other.serverName;
      fileName = other.fileName;
      fileSize = other.fileSize;
      deviceSize = other.deviceSize;
      tagLine = other.tagLine;
      tagUrl = other.tagUrl;
   }
   //}}}

   //{{{ cancel() method
   public void cancel() {
      error = true;
   }
   //}}}

   //{{{ hasError() method
   public boolean hasError() {
      return error;
   }
   //}}}

   //{{{ download() method
   /**
    * Downloads the product from the server and stores the files
    * contained in the zip archive.
    */
   public void download() {
      // Reset so that a retry after a failure or cancel can run.
      error = false;
      InputStream is = null;
      OutputStream os = null;

      if (progressTracker != null) {
         progressTracker.start(productName);
         // Progress runs from 0 to deviceSize, counted in unpacked bytes summed over every entry.
         progressTracker.update(0, deviceSize, 0);
      }
      try {
            String url = "http://" + serverName + fileName;
            String docId = creatorId + typeId;
            is = WebConnector.open(WebConnector.GET | WebConnector.USE_CHUNKING | WebConnector.INCLUDE_USB, url, null, null);
            DataSource ds = DataSource.getInstance();
            // A null connection becomes an IOException so it reaches the catch block like any
            // other failure.
            if (is == null) {
               throw new IOException("Cannot open a connection to the web server");
            }
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze = zis.getNextEntry();
            CRC32 crc32 = new CRC32();
            int total = 0;
            // Ends after the last entry, or as soon as cancel() or a failure sets error.
            while (ze != null && !error) {
               String fileName = ze.getName();
               // A leading "WinCe/" folder (6 characters) is dropped, so "WinCe/data/x.db" is
               // stored as "data/x.db".
               if (fileName.startsWith("WinCe/")) {
                  fileName = fileName.substring(6);
               }
               if (fileName.endsWith("/")) {
                  // Skip directory entries
                  ze = zis.getNextEntry();
                  continue;
               }
               // Absolute, drive-style and parent-directory names are rejected before anything is
               // written for that entry.
               if (!isRelativeEntryName(fileName)) {
                  throw new IOException("The downloaded data contains an invalid file name: " + fileName);
               }
               os = ds.openOutputStream(docId, fileName);
               // Reads on the ZipInputStream return only the current entry's bytes and give -1 at
               // its end.
               InputStream zeis = zis;
               crc32.reset();
               byte buf[] = new byte[8192];
               int count = zeis.read(buf);
               // Each chunk is counted for progress, added to the CRC and written, until the entry
               // ends or error is set.
               while (count > 0 && !error) {
                  if (progressTracker != null) {
                     total += count;
                     progressTracker.update(total);
                  }
                  crc32.update(buf, 0, count);
                  os.write(buf, 0, count);
                  count = zeis.read(buf);
               }
               // Closed before the CRC check so the file is complete even if the check throws;
               // nulling os keeps the finally block from closing it twice.
               os.close();
               os = null;
               if (!error) {
                  // After a cancel the entry is neither checked nor advanced, and the outer loop
                  // exits.
                  zis.closeEntry();
                  // closeEntry() reads to the entry's end, which is when ZipEntry.getCrc() is
                  // filled in for entries that store the CRC after their data.
                  if (crc32.getValue() != ze.getCrc()) {
                     throw new IOException("The downloaded data is corrupted; please download again");
                  }
                  ze = zis.getNextEntry();
               }
            }
            // Registration happens only when every entry was written and verified; a null version
            // registers as "0.0.0".
            if (!error) {
               if (version == null) {
                  ds.register(docId, "0.0.0");
               }
               else {
                  ds.register(docId, version.toString());
               }
            }
      }
      catch (Exception exc) {
         // Any failure, including a bad entry name or CRC mismatch, ends here. showError() sets
         // error and passes the message to the tracker.
         showError("The download failed: ", exc);
      }
      finally {
         // Closes an output left open when a write threw mid-entry; close failures are ignored.
         if (os != null) {
            try {
               os.close();
            }
            catch (Exception ex) {
            }
         }
         try {
            is.close();
         }
         catch (Exception ex) {
         }
      }
      
      // On failure the tracker receives error() first and then done().
      if (progressTracker != null) {
         progressTracker.done();
      }
   }
   //}}}

   //{{{ isRelativeEntryName() method
   /**
    * Returns true if the archive entry name is a relative path
    * without parent directory references.
    */
   private static boolean isRelativeEntryName(String name) {
      // Backslashes count as separators, so "a\..\b" is checked like "a/../b".
      String n = name.replace('\\', '/');
      // A leading slash or any colon, as in "/x" or "C:x", marks a name as not relative.
      if (n.startsWith("/") || n.indexOf(':') >= 0) {
         return false;
      }
      int start = 0;
      // Walks the slash-separated segments. Using <= lets the segment after the last slash be
      // checked, and start reaches length + 1 to stop. For "x/..": segment "x" spans 0..1, then
      // start is 2, no slash is found, end is 4, and ".." gives false.
      while (start <= n.length()) {
         int end = n.indexOf('/', start);
         if (end < 0) {
            end = n.length();
         }
         if ("..".equals(n.substring(start, end))) {
            return false;
         }
         start = end + 1;
      }
      return true;
   }
   //}}}

   //{{{ getErrorMessage() method
   public String getErrorMessage() {
      // Problem: The message field does not always contain some kind of descriptive text
      if (errorException != null) {
         // A null or blank message is replaced by toString(), which names the exception class.
         String msg = errorException.getMessage();
         if (msg == null || msg.trim().length() == 0) {
            msg = errorException.toString();
         }
         return msg;
      }
      // Returned when no exception was recorded, as after a plain cancel().
      return "(Unknown Error)";
   }
   //}}}

   //{{{ showError() method
   private void showError(String prefix, Exception exc) {
      if (exc != null) {
         // Logged to standard output as well as stored.
         System.out.println(exc);
      }
      error = true;
      errorException = exc;
      if (progressTracker != null) {
         progressTracker.error(prefix + getErrorMessage());
      }
   }
   //}}}

   //{{{ toString() method
   public String toString() {
      return productName;
   }
   //}}}
}
