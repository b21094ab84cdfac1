/*
 * Uploads locally stored tracking records to the web server as one OutData XML document and
 * unregisters the tracking feature once the upload succeeds. The body is a header with device id,
 * email and customer id, then the raw bytes of the tracking manager's stream, then a closing tag.
 * The server's reply is reduced to an error value, where zero means success. The check runs on its
 * own through run, or as a step of another check that passes its progress value in and reads it
 * back afterwards.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TrackingManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.WebConnector;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Check for tracking information upload.
 */
public class TrackingInfoCheck extends ProductCheck
{
   //------------------
   // Public functions
   //------------------
   public TrackingInfoCheck(AbstractController parent)
   {
      super(parent);
   }

   /**
    * A total of 1 fits the single step that storeTrackingRecords adds in its finally block.
    */
   public void run()
   { // Clear previous results
      clear();

      if (progressTracker != null)
      {
         progressTracker.start("Synchronizing...");
         progressTracker.update(0, 1, progressValue);
      }

      updateTrackingInfo();
      done();
   }

   //----------------------
   // Package-only methods
   //----------------------
   protected void updateTrackingInfo()
   {
      // Store tracking records if present
      if (!error)
      {
         // A false result covers both a failed upload and having nothing to send, so error is
         // reset here; a tracking failure therefore never stops the check that called this.
         if (storeTrackingRecords())
         { // Unregister the tracking feature once the records are stored
            DataSource.getInstance().unregister("TRACKING");
         }
         else
            error = false;
      }
   }

   //-----------------
   // Private methods
   //-----------------
   private boolean storeTrackingRecords()
   { // Send stored tracking records to the web server
      InputStream is = null;
      try
      { // Get tracking records
         TrackingManager tm = TitleManager.getInstance().getTrackingManager();
         // Having no records returns false without contacting the server, while a null stream
         // counts as success and still leads to unregistering.
         if (!tm.containsTrackingRecords())
            return false;
         is = tm.openInputStream();
         if (is == null)
            return true;

         // Write out the header
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         baos.write(getOutHeaderXml());

         // Send tracking data
         byte[] buffer = new byte[8192];
         int cnt = is.read(buffer);
         // Copies the records into memory in 8192-byte chunks so that the whole document is posted
         // at once; a read returning 0 or -1 ends the copy.
         while (cnt > 0)
         {
            baos.write(buffer, 0, cnt);
            cnt = is.read(buffer);
         }
         is.close();
         is = null;

         // Indicate end of transmission
         baos.write(getOutTrailerXml());

         // Send the results to the webserver
         is = WebConnector.postXml("http://" +
            controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.medref.example") + "/conduit/gdt.aspx", baos.toByteArray());
         if (is == null)
            throw new IOException("Cannot open a connection to the web server");

         // Parse error value
         int err = parseErrorValue(is);
         // Any nonzero value from the server counts as failure, so the tracking feature stays
         // registered.
         error = err != 0;
      }
      catch (Exception ex)
      {
         System.out.println(ex);
         error = true;
      }
      finally
      {
         try
         {
            // is is null here after the normal close above or after a failed post, and the
            // resulting exception is swallowed.
            is.close();
         }
         catch (Exception ex)
         {
         }

         // Runs on every path, including the early returns inside the try, so progress always
         // advances by exactly one.
         if (progressTracker != null)
            progressTracker.update(++progressValue);
      }

      return !error;
   }

   // Header of the OutData document that holds device and account information
   private byte[] getOutHeaderXml()
   {
      DataSource ds = DataSource.getInstance();
      StringBuffer sb = new StringBuffer();
      sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
      sb.append("<OutData>\n  <Header>\n    <deviceID>");
      sb.append(ds.getDeviceId());
      sb.append("</deviceID>");
      sb.append("\n    <Email>");
      sb.append(escapeXml(controller.getGlobalValue("/RegistrationScreen/User", "")));
      sb.append("</Email>\n    <CustomerID>");
      // The customer id comes from the CustomerID variable of product K000 and defaults to 0.
      sb.append(controller.getProductVar("K000", "CustomerID", "0"));
      sb.append("</CustomerID>\n  </Header>\n");

      byte[] bytes;
      try
      {
         bytes = sb.toString().getBytes("utf-8");
      }
      catch (UnsupportedEncodingException uex)
      {
         System.out.println(uex);
         bytes = sb.toString().getBytes();
      }

      return bytes;
   }

   private byte[] getOutTrailerXml()
   {
      // Closes the OutData element that the header opened, after the record bytes.
      return "</OutData>".getBytes();
   }
}
