/*
 * Gathers the products the server offers for free and hands them to the inherited product-check
 * steps. run() checks the account and posts a serial-number request whose reply becomes product
 * entries. Unless limited to that step, it then posts a product-list request whose Product nodes
 * are added as well. The collected freeItems are filtered and passed to setProducts() and
 * retrieveDownloadInfo(), and then default groups, CMEInfoCheck and TrackingInfoCheck follow. The
 * inherited error flag stops later steps, a malformed product list only sets warning, and
 * progressValue is one counter shared with the sub-checks.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.WebConnector;
import nanoxml.XMLElement;
import nanoxml.XMLParseException;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.IllegalEncodingException;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.SerialNumber;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.TypeConversions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class retrieves the list of *free* products from the server.
 */

public class FreeProductCheck extends ProductUpdateCheck {
   /**
    * DownloadInfo entries from both server replies; emptied by clear() at the start of each run().
    */
   private Vector freeItems = new Vector();
   /**
    * When true, run() skips the product-list request but still filters, adds groups and runs the
    * follow-up checks.
    */
   private boolean doOnlyFreeSn;

   //{{{ FreeProductCheck() constructor
   public FreeProductCheck(AbstractController controller) {
      super(controller);
   }
   //}}}

   //{{{ setOnlyFreeSerialNumber() method
   /**
    * Limits the actions (the *only* actions) this class will perform to
    * retrieving the list of free serial numbers.
    */
   public void setOnlyFreeSerialNumber(boolean b) {
      doOnlyFreeSn = b;
   }
   //}}}

   //{{{ getOnlyFreeSerialNumber() method
   public boolean getOnlyFreeSerialNumber() {
      return doOnlyFreeSn;
   }
   //}}}

   //{{{ clear() method
   protected void clear() {
      freeItems.removeAllElements();
      // The local list is emptied first, then the inherited state.
      super.clear();
   }
   //}}}

   //{{{ run() method
   /**
    * Retrieves the list of free products from the server.
    */
   public void run() {
      clear();
      if (progressTracker != null) {
         progressTracker.start("Retrieving a list of free resources...");
         // progressValue is a step counter, not a percentage of 100; it grows by one per step and
         // per parsed product.
         progressValue++;
         progressTracker.update(0, 100, progressValue);
      }
      // A failed account check ends the run before any request, but done() is still called.
      if (!verifyAccount()) {
         done();
         return;
      }

      retrieveFreeSerialNumber();
      // Skipped after a serial-number failure, so no second request follows.
      if (!doOnlyFreeSn && !error) {
         retrieveFreeProducts();
      }

      if (!error) {
         processFreeProducts();
         // Add some default groups
         Vector groupItems = getGroupItems();
         // Default groups are added only when the list is empty, so a non-empty list is left
         // untouched.
         if (groupItems.size() == 0) {
            addGroupItems(groupItems);
         }
         // Get CME Info
         CMEInfoCheck cmeInfoCheck = new CMEInfoCheck(controller);
         cmeInfoCheck.setProgressTracker(progressTracker);
         // The counter is handed over and read back so progress keeps rising across the
         // sub-checks.
         cmeInfoCheck.setProgressValue(progressValue);
         cmeInfoCheck.updateCmeInfo();
         progressValue = cmeInfoCheck.getProgressValue();
      }
      // Get Tracking Info
      if (!error) {
         TrackingInfoCheck trackingInfoCheck = new TrackingInfoCheck(controller);
         trackingInfoCheck.setProgressTracker(progressTracker);
         trackingInfoCheck.setProgressValue(progressValue);
         trackingInfoCheck.updateTrackingInfo();
         progressValue = trackingInfoCheck.getProgressValue();
      }
      done();
   }
   //}}}

   //{{{ addGroupItems() method
   private void addGroupItems(Vector groupItems) {
      // Document ids gathered under the first group header; each is used as written.
      final String[] ACPDocumentIds = {
         "K2T8DATA", "K2U6DATA", "K2T9DATA", "K2T7DATA", 
         "K2T6DATA", "K2U5DATA", "K2U4DATA", 
         "K2T5DATA", "K2TBDATA", "K2TXDATA",
         "K2TDDATA", "K2TADATA", "K2U3DATA"
      };
      // Each DownloadItem here only carries a name, tag line and tag URL as the header of its
      // DownloadGroup; it has no ids, server or file.
      DownloadItem item = new DownloadItem(controller);
      item.setProductName("ACC Pocket Guidelines");
      item.setTagLine("Adapted and enhanced for mobile devices from the full text version of ACC/AHA Practice Guidelines");
      // The bare scheme makes hasTagUrl() false for this header.
      item.setTagUrl("http://");
      groupItems.addElement(new DownloadGroup(item, ACPDocumentIds));
      
      item = new DownloadItem(controller);
      item.setProductName("CME STAT");
      item.setTagLine("Vendor CME STAT offers you an easy, convenient, flexible way to fulfill your Continuing Medical Education requirements");
      item.setTagUrl("http://www.vendor.example/estore/productdetail_cme360.aspx");
      groupItems.addElement(new DownloadGroup(item, new String[] {"K2GF"}));

      item = new DownloadItem(controller);
      item.setProductName("MedWatch");
      item.setTagLine("a FREE MedStream channel for your mobile device, provides information from the FDA Safety Information and Adverse Event Reporting Program");
      item.setTagUrl("http://www.vendor.example/estore/productdetail.aspx?productid=946");
      groupItems.addElement(new DownloadGroup(item, new String[] {"K2KPDTVU"}));
   }
   //}}}

   //{{{ retrieveFreeSerialNumber() method
   public void retrieveFreeSerialNumber() {
      InputStream is = null;
      try {
         is = WebConnector.postXml(
            "http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.vendor.example") + "/ota/",
            getFreeSerialNumberXml());  
         // A null stream becomes an IOException so it reaches showError() like any other failure.
         if (is == null) {
            throw new IOException("Cannot open a connection to the web server");
         }
         // Entries reach freeItems only when the reply's error level is 0.
         parseFreeSerialNumber(is);
      }
      catch (Exception exc) {
         // Any failure sets the inherited error flag, which stops run() before the product list.
         showError("Cannot retrieve download information: ", exc);
      }
      finally {
         try {
            is.close();
         }
         catch (Exception ex) {
         }
      }
   }
   //}}}

   //{{{ retrieveFreeProducts() method
   private void retrieveFreeProducts() {
      InputStream is = null;
      try {
         is = WebConnector.postXml(
            "http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.vendor.example") + "/ota/",
            getFreeProductsXml());
         if (is == null) {
            throw new IOException("Cannot open a connection to the web server");
         }
         parseFreeProducts(is);
      }
      catch (XMLParseException xpe) {
         // A malformed list is logged and only flags a warning, so run() still processes entries
         // already gathered from the serial number.
         System.out.println(xpe);
         warning = true;
      }
      catch (Exception exc) {
         showError("Cannot retrieve download information: ", exc);
      }
      finally {
         try {
            is.close();
         }
         catch (Exception ex) {
         }
      }
   }
   //}}}
   
   //{{{ processFreeProducts() method
   private void processFreeProducts() {
      // Remove Free IDs that we want to skip
      Vector skipProducts = new Vector();
      // Entries whose creator id or full document id is listed here are dropped; the third id
      // joins only when the controller has a title for K2HRDATA.
      skipProducts.addElement("K2BG");
      skipProducts.addElement("K2UE");
      if (controller.getTitle("K2HRDATA") != null) {
         // We have K2HRDATA installed
         skipProducts.addElement("K2K6DATA");
      }
      
      DownloadInfo downloadInfo;
      // Runs backwards so removeElementAt does not shift entries not yet visited. Each kept
      // document id joins the skip list, so of repeated ids only the one nearest the end survives:
      // [A, B, A] becomes [B, A].
      for (int j = freeItems.size() - 1; j >= 0; j--) {
         downloadInfo = (DownloadInfo)freeItems.elementAt(j);
         // A non-null title means the document is already installed.
         if (controller.getTitle(downloadInfo.getDocumentId()) != null) {
            // Already Installed
            freeItems.removeElementAt(j);
         }
         else if (skipProducts.contains(downloadInfo.getCreatorId())
            || skipProducts.contains(downloadInfo.getDocumentId())) {
            freeItems.removeElementAt(j);
         }
         else {
            skipProducts.addElement(downloadInfo.getDocumentId());
         }
      }
      
      if (progressTracker != null) {
         progressValue++;
         // The maximum is the current step plus one per remaining product plus five; with value 4
         // and 3 products it is 12.
         progressTracker.update(0, progressValue + freeItems.size() + 5, progressValue);
      }

      // Now call continue method, passing the array of products found
      DownloadInfo[] productArray = new DownloadInfo[freeItems.size()];
      freeItems.copyInto(productArray);
      // The array keeps the filtered order; setProducts() and retrieveDownloadInfo() are
      // inherited.
      setProducts(productArray);
      retrieveDownloadInfo();
   }
   //}}}

   //{{{ parseFreeProducts() method
   /**
    * This may be called more lowlevel code. So it may throw IOException.
    */
   private void parseFreeProducts(InputStream is) throws IOException {
      // Parse the XML file and update the list of items
      XMLElement topNode = new XMLElement(new Hashtable(), true, true);
      // The reply is decoded as UTF-8 regardless of its XML declaration.
      topNode.parseFromReader(new InputStreamReader(is, "UTF-8"));
      Enumeration en = topNode.enumerateChildren();
      XMLElement node;
      while (en.hasMoreElements()) {
         node = (XMLElement)en.nextElement();
         // Only direct children named exactly "Product" are used; others are ignored.
         if ("Product".equals(node.getName())) {
            addFreeProduct(node);
         }
      }
   }
   //}}}

   //{{{ addFreeProduct(XMLElement) method
   /**
    * Called for each Product node found in the free product list.
    */
   private void addFreeProduct(XMLElement node) throws IOException {
      String creatorId = null;
      String typeId = null;
      String tagLine = null;
      String tagUrl = null;
      String pushDate = null;
      
      Enumeration en = node.enumerateChildren();
      XMLElement elem;
      String key;
      while (en.hasMoreElements()) {
         elem = (XMLElement)en.nextElement();
         key = elem.getName();
         // Child names match case-insensitively. Absent ones stay null, and a repeated child
         // overwrites the earlier value.
         if ("creatorID".equalsIgnoreCase(key)) {
            creatorId = elem.getContent();
         }
         else if ("typeID".equalsIgnoreCase(key)) {
            typeId = elem.getContent();
         }
         else if ("date".equalsIgnoreCase(key)) {
            pushDate = elem.getContent();
         }
         else if ("tagline".equalsIgnoreCase(key)) {
            tagLine = elem.getContent();
         }
         else if ("tagurl".equalsIgnoreCase(key)) {
            tagUrl = elem.getContent();
         }
      }

      // Every Product node adds an entry, even one without ids; the date text is passed on as the
      // push date.
      DownloadInfo downloadInfo = new DownloadInfo(creatorId, typeId, tagLine, tagUrl, pushDate);
      freeItems.addElement(downloadInfo);
      if (progressTracker != null) {
         progressTracker.update(++progressValue);
      }
   }
   //}}}

   //{{{ parseFreeSerialNumber() method
   /**
    * This may be called more lowlevel code. So it may throw IOException.
    */
   private int parseFreeSerialNumber(InputStream is) throws IOException, IllegalEncodingException {
      // Stays 0 when the reply has no errorlevel node, which counts as success.
      int errorLevel = 0;
      String serialNumber = null;
      String tagLine = null;
      String tagUrl = null;
      // Parse the XML file and update the list of items
      XMLElement topNode = new XMLElement(new Hashtable(), true, true);
      topNode.parseFromReader(new InputStreamReader(is, "UTF-8"));
      Enumeration en = topNode.enumerateChildren();
      XMLElement node;
      String key;
      while (en.hasMoreElements()) {
         node = (XMLElement)en.nextElement();
         key = node.getName();
         if ("errorlevel".equalsIgnoreCase(key)) {
            errorLevel = TypeConversions.stringToInt(node.getContent());
         }
         else if ("Number".equalsIgnoreCase(key)) {
            serialNumber = node.getContent();
         }
         else if ("tagline".equalsIgnoreCase(key)) {
            tagLine = node.getContent();
         }
         else if ("tagurl".equalsIgnoreCase(key)) {
            tagUrl = node.getContent();
         }
      }
      if (errorLevel == 0) {
         // getProductsFor() is inherited and returns the entries for the serial number; each is
         // marked free with the reply's tag line and URL.
         DownloadInfo[] downloadInfos = getProductsFor(new SerialNumber(serialNumber));
         DownloadInfo downloadInfo;
         for (int j = 0, n = downloadInfos.length; j < n; j++) {
            downloadInfo = downloadInfos[j];
            downloadInfo.setFreeProduct(tagLine, tagUrl, null);
            freeItems.addElement(downloadInfo);
         }
      }
      if (progressTracker != null) {
         // The step counter advances whether or not entries were added.
         progressTracker.update(++progressValue);
      }
      // A non-zero level means nothing was added to freeItems.
      return errorLevel;
   }
   //}}}

   //{{{ getFreeProductsXml() method
   /**
    * Returns the XML file that will be posted to the server.
    */
   private byte[] getFreeProductsXml() {
      DataSource ds = DataSource.getInstance();
      StringBuffer sb = new StringBuffer();
      // Built by string concatenation; only the email and password pass through escapeXml.
      sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
      sb.append("<FreeProductRequest>\n");
      sb.append("  <Header>\n");
      sb.append("    <deviceID>").append(ds.getDeviceId()).append("</deviceID>\n");
         sb.append("    <os>").append(ds.getOsId()).append("</os>\n");
      sb.append("    <Email>").append(escapeXml(controller.getGlobalValue("/RegistrationScreen/User", ""))).append("</Email>\n");
      sb.append("      <password>").append(escapeXml(controller.getGlobalValue("/RegistrationScreen/Password", ""))).append("</password>\n");
      sb.append("    <device>").append(ds.getDeviceName()).append("</device>\n");
      sb.append("  </Header>\n");
      sb.append("</FreeProductRequest>");
      byte[] bytes;
      try {
         // UTF-8 matches the declaration on the first line. The default-charset fallback applies
         // only if UTF-8 is missing, which every Java platform is required to support.
         bytes = sb.toString().getBytes("utf-8");
      }
      catch (UnsupportedEncodingException ueex) {
         System.out.println(ueex);
         bytes = sb.toString().getBytes();
      }
      return bytes;
   }
   //}}}

   //{{{ getFreeSerialNumberXml() method
   /**
    * Returns the XML file that will be posted to the server.
    */
   private byte[] getFreeSerialNumberXml() {
      DataSource ds = DataSource.getInstance();
      StringBuffer sb = new StringBuffer();
      sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
      // Same header fields as the product-list request, under a different root element.
      sb.append("<FreeSerialNumberRequest>\n");
      sb.append("  <Header>\n");
      sb.append("    <deviceID>").append(ds.getDeviceId()).append("</deviceID>\n");
         sb.append("      <os>").append(ds.getOsId()).append("</os>\n");
      sb.append("    <Email>").append(escapeXml(controller.getGlobalValue("/RegistrationScreen/User", ""))).append("</Email>\n");
      sb.append("      <password>").append(escapeXml(controller.getGlobalValue("/RegistrationScreen/Password", ""))).append("</password>\n");
      sb.append("    <device>").append(ds.getDeviceName()).append("</device>\n");
      sb.append("  </Header>\n");
      sb.append("</FreeSerialNumberRequest>");
      byte[] bytes;
      try {
         bytes = sb.toString().getBytes("utf-8");
      }
      catch (UnsupportedEncodingException ueex) {
         System.out.println(ueex);
         bytes = sb.toString().getBytes();
      }

      return bytes;
   }
   //}}}
}
