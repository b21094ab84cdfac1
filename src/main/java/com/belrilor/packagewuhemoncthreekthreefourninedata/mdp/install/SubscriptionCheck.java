/*
 * Checks a registered account for content to install, replace or renew, and records the outcome
 * for the installer. run first verifies the account, then posts a serial-number request built from
 * the device and the stored registration values, and parses the reply. In the reply, each
 * Registered element's unlock codes are checked against the device, decoded into per-product
 * DownloadInfo entries, and marked for renewal by WillRenew elements. Local titles missing from
 * the reply are added and their deletions worked out against available replacements, and CME and
 * tracking updates follow. Each step after the account check runs only while error is unset, and
 * the running progressValue is handed to each sub-check and read back.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.WebConnector;
import nanoxml.XMLElement;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.ProductInfo;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.UnlockCode;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractDrmManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Check for local content to be renewed.
* This takes care of both full content replacement (version number update)
* as well as renewals of existing content - in this case the downloadable
* entity is the same but its corresponding DRM scheme content needs to
* be renewed.
*/
public class SubscriptionCheck extends ProductUpdateCheck
{
   //------------------
   // Public functions
   //------------------
   public SubscriptionCheck(AbstractController parent)
   {
      super(parent);
   }

   /**
    * done is called on every way out of run, including the early return after a failed account
    * check.
    */
   public void run()
   { // Clear previous results
      clear();
      if (progressTracker != null)
      {
         progressTracker.start("Retrieving update info...");
         // The pre-increment makes the first update report 1 of 100; a later update replaces this
         // provisional total.
         progressTracker.update(0, 100, ++progressValue);
      }

      if (!verifyAccount())
      {
         done();
         return;
      }

      // Get the account's products and add the existing titles that are not part of it
      ApplicationState as = controller.getApplicationState();
      // Maps each document id to the best DownloadInfo the account offers; it may be null after a
      // failed retrieval, which is why every use of it sits behind the error test.
      Hashtable results = retrieveAccountInfo();
      Vector deletions = new Vector();
      if (!error)
      {
         Title[] titles = controller.getTitles();
         for (int i = 0; i < titles.length; i++)
         {
            Title title = titles[i];
            // A local title the account does not list still gets an entry so that it stays in the
            // product list; only DRM-protected titles are also queued as deletion candidates.
            if (!results.containsKey(title.getDocumentId()))
            {
               if (title.isDRMProtected())
                  deletions.addElement(title);
               results.put(title.getDocumentId(), new DownloadInfo(title));
            }
         }

         // Update DRM information
         AbstractDrmManager dm = controller.getDrmManager();
         // The renew flags are cleared first so that only ids flagged by WillRenew in this reply
         // end up marked.
         dm.resetWillRenew();
         DownloadInfo[] products = new DownloadInfo[results.size()];
         int cnt = 0;
         Enumeration enumer = results.elements();
         while (enumer.hasMoreElements())
         {
            DownloadInfo di = (DownloadInfo)enumer.nextElement();
            products[cnt++] = di;
            if (di.getWillRenew())
               dm.willRenew(di.getDocumentId());
         }

         if (progressTracker != null)
            progressTracker.update(0, progressValue + products.length + 6, ++progressValue);
         setProducts(products);

         // Retrieve the download information for the product
         retrieveDownloadInfo();
      }

      if (!error)
      {
         // Build a list of downloads that need to be deleted before installing new content
         Hashtable processedIds = new Hashtable();
         Enumeration enumer = getDownloadDocumentIdEnumerator();
         while (enumer.hasMoreElements())
         {
            String id = (String)enumer.nextElement();
            // A non-null replacement id means another document supersedes this one.
            String replaceId = getReplacement(id);
            if (replaceId != null)
            {
               DownloadItem[] items = getDownloadItems(replaceId);
               // When the replacement has no download items of its own, several old ids can point
               // at it; processedIds keeps the items of the first such id per replacement so that
               // later ids can be compared with it.
               if (items == null)
               { // Look for identical replacements
                  items = (DownloadItem[])processedIds.get(replaceId);
                  DownloadItem[] newItems = getDownloadItems(id);
                  if (items == null)
                  {
                     if (newItems != null)
                        processedIds.put(replaceId, newItems);
                  }
                  else if (newItems != null)
                  { // Select the better of the two identical replacements
                     DownloadItem item = items[0];
                     // If the later id has the higher version, the earlier id (taken from
                     // items[0]) becomes the one handled below and the later items take its slot
                     // in processedIds; otherwise id stays as it is.
                     if (newItems[0].getVersion().greaterThan(item.getVersion()))
                     {
                        id = item.getDocumentId();
                        processedIds.put(replaceId, newItems);
                     }
                  }
               }

               // items is still null on the first sighting of a replacement without items, so that
               // id is left alone until a duplicate appears.
               if (items != null)
               {
                  removeOutOfDateItems(id);
                  removeUpToDateItems(id);
                  Title title = controller.getTitle(id);
                  if (title != null)
                  {
                     // The first item stands for the whole set: if it is out of date, the title
                     // leaves the plain deletion list and every item deletes it before its own
                     // download; otherwise the title is queued for deletion.
                     if (items[0].isOutOfDate())
                     {
                        deletions.removeElement(title);
                        for (int i = 0; i < items.length; i++)
                           items[i].setDeleteBeforeDownload(id);
                     }
                     else if (!deletions.contains(title))
                        deletions.addElement(title);
                  }
               }
            }
         }

         // Keep titles that have a replacement available and delete them before downloading it
         for (int i = deletions.size() - 1; i >= 0; i--)
         {
            // The loop walks backwards so that removeElementAt does not skip the next entry; a
            // queued title whose replacement has download items leaves the list and is deleted by
            // those items instead.
            String id = ((Title)deletions.elementAt(i)).getDocumentId();
            String replaceId = getReplacement(id);
            if (replaceId != null)
            {
               DownloadItem[] items = getDownloadItems(replaceId);
               if (items != null)
               {
                  deletions.removeElementAt(i);
                  for (int j = 0; j < items.length; j++)
                     items[j].setDeleteBeforeDownload(id);
               }
            }
         }

         // Set the path to deletions so that we delete contents if we
         // do a replacement after the renewal of the title
         String[] deleteIds = new String[deletions.size()];
         for (int i = 0; i < deletions.size(); i++)
            deleteIds[i] = ((Title)deletions.elementAt(i)).getDocumentId();
         as.setGlobalStringArray("/ProductCheck/Delete", deleteIds);

         // Retrieve CME update information
         CMEInfoCheck cmePdtCheck = new CMEInfoCheck(controller);
         // The sub-check receives the current progress value and returns it afterwards, so the
         // counter keeps rising across all checks that share one tracker.
         cmePdtCheck.setProgressTracker(progressTracker);
         cmePdtCheck.setProgressValue(progressValue);
         cmePdtCheck.updateCmeInfo();
         progressValue = cmePdtCheck.getProgressValue();
      }

      if (!error)
      {
         // Retrieve article tracking information
         TrackingInfoCheck trackPdtCheck = new TrackingInfoCheck(controller);
         trackPdtCheck.setProgressTracker(progressTracker);
         trackPdtCheck.setProgressValue(progressValue);
         trackPdtCheck.updateTrackingInfo();
         progressValue = trackPdtCheck.getProgressValue();
      }

      done();
   }

   //-------------------
   // Protected methods
   //-------------------
   protected void clear()
   { // Clear all download information
      super.clear();
   }

   //-----------------
   // Private methods
   //-----------------
   private Hashtable retrieveAccountInfo()
   { // Retrieve and parse download information from the web server
      // A null stream is turned into an IOException so that it reaches the same error report as
      // any other failure, after which the method returns null.
      InputStream is = null;
      try
      { // Get download information from the web server
         is = WebConnector.postXml("http://" +
            controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.medref.example") + "/ota/", getSerialNumberXml());
         if (is != null)
         { // Parse download information
            if (progressTracker != null)
               progressTracker.update(++progressValue);
            return parseSerialNumberInfo(is);
         }

         throw new IOException("Cannot open a connection to the web server");
      }
      catch (Exception ex)
      {
         showError("Cannot retrieve download information: ", ex);
      }
      finally
      {
         try
         {
            // The close has its own try because is is still null when the post threw or returned
            // nothing; any exception here is ignored.
            is.close();
         }
         catch (Exception ex) { }
      }

      return null;
   }

   private Hashtable parseSerialNumberInfo(InputStream is) throws IOException
   { // Parse XML information that holds download information
      // The whole reply is read as UTF-8 into one tree; only top-level Registered children are
      // used, and other elements are skipped.
      XMLElement root = new XMLElement(new Hashtable(), true, true);
      root.parseFromReader(new InputStreamReader(is, "UTF-8"));
      Hashtable results = new Hashtable();
      Vector unlockCodes = new Vector();

      // Parse all registered documents
      Enumeration enumer = root.enumerateChildren();
      while (enumer.hasMoreElements())
      {
         XMLElement elem = (XMLElement)enumer.nextElement();
         if ("Registered".equalsIgnoreCase(elem.getName()))
         {
            parseRegistration(elem, unlockCodes, results);
            if (progressTracker != null)
               progressTracker.update(++progressValue);
         }
      }

      // The codes collected from every registration go to the DRM manager in one call, and only
      // while no error is set.
      if (!error)
      {
         UnlockCode[] codes = new UnlockCode[unlockCodes.size()];
         unlockCodes.copyInto(codes);
         AbstractDrmManager dm = controller.getDrmManager();
         dm.updateUnlockCodes(codes);
      }

      // Return download information
      return results;
   }

   /**
    * Children are read in order. A deviceID that differs from this device aborts the whole parse,
    * and each Unlock starts a new entries list, even when the code is invalid and adds nothing. A
    * WillRenew applies to the entries of the latest Unlock, so a WillRenew that comes before any
    * Unlock is rejected.
    */
   private void parseRegistration(XMLElement elem, Vector unlockCodes, Hashtable results) throws IOException
   {
      DataSource ds = DataSource.getInstance();
      String deviceId = ds.getDeviceId();
      Vector entries = null;
      Enumeration enumer = elem.enumerateChildren();
      while (enumer.hasMoreElements())
      {
         XMLElement child = (XMLElement)enumer.nextElement();
         String tag = child.getName();
         if ("deviceID".equalsIgnoreCase(tag))
         {
            if (!deviceId.equalsIgnoreCase(child.getContent()))
               throw new IOException("SubscriptionCheck.parseRegistration: Non-matching device found in response.");
            continue;
         }
         else if ("Unlock".equalsIgnoreCase(tag))
         {
            UnlockCode uc = new UnlockCode(child.getContent());
            entries = new Vector();
            if (uc.isValid() && uc.isChecksumValid(deviceId))
            {
               unlockCodes.addElement(uc);
               combineProductInfo(controller, uc.decodeBundleString(), results, entries, uc);
            }
         }
         else if ("WillRenew".equalsIgnoreCase(tag))
         {
            if (entries == null)
               throw new IOException("SubscriptionCheck.parseRegistration: Response information is in incorrect order.");
            String id = child.getContent();
            int n = entries.size();
            for (int i = 0; i < n; i++)
            {
               DownloadInfo di = (DownloadInfo)entries.elementAt(i);
               // A missing or empty id flags every entry of the latest Unlock; otherwise only the
               // entry with the matching document id is flagged.
               if (id == null || id.length() == 0 || id.equals(di.getDocumentId()))
                  di.setWillRenew(true);
            }
         }
      }
   }

   /**
    * Each product entry takes the version and release date of the installed title, when one
    * exists. An entry is kept only if it beats what results holds for that id, and the title is
    * installed, the code is a standard subscription, or the subscription has not expired. Kept
    * entries go into results and, when a list is given, into entries.
    */
   private static void combineProductInfo(AbstractController controller, ProductInfo[] info, Hashtable results, Vector entries, UnlockCode uc)
   { // Create a download information object from each product and add it to the list
      for (int i = 0; i < info.length; i++)
      {
         DownloadInfo di = new DownloadInfo(info[i]);

         // Retrieve version and release date of this existing title
         Title title = controller.getTitle(di.getDocumentId());
         if (title != null)
         {
            di.setVersion(title.getVersion());
            di.setReleaseDate(title.getReleaseDate());
         }

         // Include this title if it is better than what we have purchased already
         DownloadInfo existing = (DownloadInfo)results.get(di.getDocumentId());
         if (di.isBetterThan(existing) && (title != null || uc.isStandardSubscription() ||
            !uc.isSubscriptionExpired()))
         {
            results.put(di.getDocumentId(), di);
            if (entries != null)
               entries.addElement(di);
         }
      }
   }

   /**
    * Builds the request body from the device id, OS id, device name and the stored user and
    * password; only the user and password pass through escapeXml.
    */
   private byte[] getSerialNumberXml()
   {
      StringBuffer sb = new StringBuffer();
      DataSource ds = DataSource.getInstance();

      // Set XML version
      sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
      sb.append("<SerialNumberRequest>\n  <Header>\n    <deviceID>");
      sb.append(DataSource.getInstance().getDeviceId());
      sb.append("</deviceID>\n    <os>");
      sb.append(ds.getOsId());
      sb.append("</os>\n    <Email>");
      sb.append(escapeXml(controller.getGlobalValue("/RegistrationScreen/User", "")));
      sb.append("</Email>\n    <password>");
      sb.append(escapeXml(controller.getGlobalValue("/RegistrationScreen/Password", "")));
      sb.append("</password>\n    <device>");
      sb.append(ds.getDeviceName());
      sb.append("</device>\n  </Header>\n</SerialNumberRequest>\n");

      byte[] bytes;
      try
      {
         bytes = sb.toString().getBytes("utf-8");
      }
      catch (UnsupportedEncodingException uex)
      {
         System.out.println(uex);
         // Falls back to the platform default charset if UTF-8 is reported as unsupported.
         bytes = sb.toString().getBytes();
      }

      return bytes;
   }
}
