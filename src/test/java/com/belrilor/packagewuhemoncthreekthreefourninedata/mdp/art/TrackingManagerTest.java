/*
 * Registers a title whose display name holds "&", "<" and ">", then records two topic views with
 * the tracking manager shared through the TitleManager singleton. It checks that the views come
 * back as XML records with the title escaped. It also checks that the manager's input stream
 * yields exactly those records, and that clear leaves nothing behind.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act.ActTitleRulesTest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L7: views of tracked topics are recorded, read back and cleared. */
@RunWith(RobolectricTestRunner.class)
public class TrackingManagerTest {

    @Test
    public void trackedTopicViewsAreRecordedReadAndCleared() throws Exception {
        Title title = ActTitleRulesTest.registerAs("K2TSDATA", "Drugs & <Doses>");
        TrackingManager tracking = TitleManager.getInstance().getTrackingManager();
        // The shared manager must start empty, or leftover records would break the count of one
        // checked below.
        assertFalse(tracking.containsTrackingRecords());
        tracking.trackTopic(title.getTopic("d/aspirin.htm"), new Date());
        tracking.trackTopic(title.getTopic("d/ibuprofen.htm"), new Date());

        assertTrue(tracking.containsTrackingRecords());
        // Two tracked views give a single record here, and the check below only looks for the
        // first topic's name in it.
        String[] records = tracking.getXmlRecords();
        assertEquals(1, records.length);
        // The title is written as escaped XML, so "Drugs & <Doses>" must appear as "Drugs &amp;
        // &lt;Doses&gt;".
        assertTrue(records[0], records[0].contains("<docid>K2TSDATA</docid>")
                && records[0].contains("<topicname>Aspirin</topicname>")
                && records[0].contains("<title>Drugs &amp; &lt;Doses&gt;</title>"));
        ByteArrayOutputStream upload = new ByteArrayOutputStream();
        // Reads byte by byte until read returns -1; decoded as UTF-8, the stream must equal the
        // one record followed by a single newline.
        try (InputStream is = tracking.openInputStream()) {
            for (int c = is.read(); c >= 0; c = is.read()) {
                upload.write(c);
            }
        }
        assertEquals(records[0] + "\n", upload.toString("UTF-8"));

        // After clear, the record list must be empty and containsTrackingRecords must report false
        // again.
        tracking.clear();
        assertEquals(0, tracking.getXmlRecords().length);
        assertFalse(tracking.containsTrackingRecords());
    }
}
