package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.DateUtils;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.TypeConversions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * To manage tracking records.
 */
public class TrackingManager
{
  /** Special attribute key used to store this information. */
  public static final String KEY_TOPIC_TRACKING     = "isTopicTracking";

  /** Path used to store tracking information. */
  public static final String TRACKING_FILENAME = "tracking.out";
  /**
   * The document id the tracking file is stored under. clear() unregisters this id.
   */
  public static final String TRACKING_DOCID    = "TRACKING";

  /**
   * To read tracking records concatenated into a single stream.
   */
  private class TrackingInputStream extends InputStream
  {
    /**
     * Presents the length-prefixed UTF records as one byte stream. Each record is re-encoded as
     * UTF-8 followed by '\n'.
     */
    private DataInputStream dis;
    private byte[]          buffer;
    private int             bufferOffset;

    public TrackingInputStream() throws IOException
    {
      DataSource   ds  = DataSource.getInstance();
      InputStream  is  =
        ds.openInputStream(TRACKING_DOCID, TRACKING_FILENAME);
      dis = new DataInputStream(is);
    }

    public int read() throws IOException
    {
      if (checkBuffer())
      {
        // Read a byte but only return its low 8 bits.
        return 0xFF & buffer[bufferOffset++];
      }
      return -1;
    }

    /**
     * Copies across record boundaries until len bytes are filled or records run out. For example,
     * with 10 bytes left in the buffer and len 25, it copies 10, loads the next record and
     * continues with 15.
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
      int numWritten = 0;
      while (numWritten < len && checkBuffer())
      {
        int bytesLeftInBuffer = buffer.length - bufferOffset;
        int bytesLeftInRequest = len - numWritten;
        int bytesWritten =
          bytesLeftInRequest <= bytesLeftInBuffer
          ? bytesLeftInRequest : bytesLeftInBuffer;
        System.arraycopy(
          buffer, bufferOffset, b, off + numWritten, bytesWritten);
        numWritten   += bytesWritten;
        bufferOffset += bytesWritten;
      }
      // Signal the end of the stream when nothing could be read.
      if (numWritten == 0 && len > 0)
      {
        return -1;
      }
      return numWritten;
    }

    public void close() throws IOException
    {
      dis.close();
    }

    private boolean checkBuffer()
    {
      // A record plus '\n' is never empty, so one read per refill is enough. Any IOException,
      // including end of file, ends the stream.
      while (buffer == null || bufferOffset >= buffer.length)
      {
        try
        {
          readNextRecord();
          bufferOffset = 0;
        }
        catch (IOException ex)
        {
          return false;
        }
      }
      return true;
    }

    private void readNextRecord() throws IOException
    {
      // Reads the writeUTF format that appendXML writes.
      buffer = (dis.readUTF() + '\n').getBytes("UTF-8");
    }
  }

  /**
   * Tells whether the tracking file exists.
   *
   * @return true if the tracking file exists.
   */
  public boolean containsTrackingRecords()
  {
    DataSource ds = DataSource.getInstance();
    InputStream is = null;
    try
    {
      is =
        ds.openInputStream(
          TrackingManager.TRACKING_DOCID, TrackingManager.TRACKING_FILENAME);
      return is != null;
    }
    catch (Exception ex)
    {
      return false;
    }
    finally
    {
      DataSource.close(is);
    }
  }

  /**
   * Opens an <code>InputStream</code> on the tracking file.
   *
   * @return an <code>InputStream</code> on the tracking file.
   */
  public InputStream openInputStream() throws IOException
  {
    return new TrackingInputStream();
  }

  /**
   * Get all the records as XML separated by newline characters.
   *
   * @return an array containing all available tracking records.
   */
  public String[] getXmlRecords()
  {
    DataSource ds  = DataSource.getInstance();
    DataInputStream dis = null;
    Vector records = new Vector();
    try
    {
      InputStream is =
        ds.openInputStream(TRACKING_DOCID, TRACKING_FILENAME);
      dis = new DataInputStream(is);
      // readUTF never returns null. The loop ends only when end of file throws, and the records
      // read up to then are kept.
      for (String record = dis.readUTF(); record != null; record = dis.readUTF())
      {
        records.addElement(record);
      }
    }
    catch (Exception ex)
    {
      // We don't return immediately on exception because we want to return
      // any records we've been able to read.
      System.out.println("TrackingManager.appendXML: " + ex);
    }
    finally
    {
      // Always close the input stream or we will cause problems with the file
      // system.
      DataSource.close(dis);
    }
    String[] xmlRecords = new String[records.size()];
    records.copyInto(xmlRecords);
    return xmlRecords;
  }

  /**
   * Clears the tracking file.
   */
  public void clear()
  {
    DataSource ds = DataSource.getInstance();
    ds.unregister(TRACKING_DOCID);
  }

  /**
   * Tracks the specified info in a tracking table in the local datastore.
   *
   * @param topic      the topic being tracked.
   * @param clickTime  the date and time that the click occurred.
   */
  public void trackTopic(
    final Topic topic, final Date clickTime)
  {
    // Only topics whose tracking attribute converts to true are recorded. A null topic is ignored.
    if (topic != null &&
      TypeConversions.stringToBoolean(topic.getAttribute(KEY_TOPIC_TRACKING)))
    {
      StringBuffer sb = new StringBuffer();
      Title  title = topic.getTitle();
      // Each record is one topictracking element with no trailing newline. The reader adds the
      // '\n' between records.
      sb.append("  <topictracking>\n");
      sb.append("    <title>");
      sb.append(CMEManager.escapeXml(title.getDisplayName()));
      sb.append("</title>\n");
      sb.append("    <docid>");
      sb.append(title.getDocumentId());
      sb.append("</docid>\n");
      sb.append("    <topicname>");
      sb.append(CMEManager.escapeXml(topic.getDisplayName()));
      sb.append("</topicname>\n");
      sb.append("    <clicktime>");
      sb.append(TypeConversions.clickTimeToString(clickTime));
      sb.append("</clicktime>\n");
      sb.append("    <timezone>");
      sb.append(DateUtils.getTimeZoneOffsets());
      sb.append("</timezone>\n");
      sb.append("  </topictracking>");
      appendXML(TRACKING_DOCID, TRACKING_FILENAME, sb.toString());
    }
  }

  /**
   * Appends the specified xml to the payload datastore.
   *
   * @param docId     the document id under which the file is stored.
   * @param fileName  the name of the file without any path specification.
   * @param xml      the xml to append.
   */
  private synchronized void appendXML(
    String docId, String fileName, String xml)
  {
    // Synchronized so that concurrent appends do not interleave their writes. writeUTF rejects
    // text that encodes to more than 65535 bytes; the error is printed and the record is dropped.
    DataSource     ds = DataSource.getInstance();
    DataOutputStream dos = null;
    try
    {
      // Persistent memory holds the payload datastore.
      OutputStream   os =
        ds.openOutputStreamAndAppend(DataSource.PERSISTENT_MEMORY, docId, fileName);
      dos = new DataOutputStream(os);
      dos.writeUTF(xml);
    }
    catch (Exception ex)
    {
      System.out.println("TrackingManager.appendXML: " + ex);
    }
    finally
    {
      // Always close the output stream or we will cause problems with the file
      // system.
      DataSource.close(dos);
    }
  }
}
