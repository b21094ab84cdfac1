/*
 * Tests how titles written by TitleFiles are registered and read: url resolution, topic lookups by
 * url, ordinal, prefix and attribute, indexes, the table of contents, reloading after release, and
 * titles with files left out. register and registerAs write the files into the app's Omnio folder,
 * register them under version 1.0 and return the title from TitleManager; a title that could not
 * be registered comes back null. CmeUnitsTest reuses them. Expected values trace back to
 * TitleFiles' four topics, where 0 and 1 are section 1 of topics 2 and 3.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.io.AndroidDataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.ArtInArtReference;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Index;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.IndexEntry;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Reference;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Toc;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Topic;

import android.content.Context;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the title job rests on. */
@RunWith(RobolectricTestRunner.class)
public class ActTitleRulesTest {

    /** Writes the test title under docId, less the files in skip, and registers it. */
    public static Title register(String docId, String... skip) throws Exception {
        return registerAs(docId, "Test Drugs", skip);
    }

    /** As register, with the given display name. */
    public static Title registerAs(String docId, String name, String... skip) throws Exception {
        // getDir creates the Omnio folder in the app's private storage if it does not exist yet.
        TitleFiles.write(RuntimeEnvironment.getApplication().getDir("Omnio", Context.MODE_PRIVATE),
                docId, name, skip);
        AndroidDataSource ds = (AndroidDataSource) DataSource.getInstance();
        ds.checkAvailableMemory(0, new String[0]);
        ds.register(docId, "1.0");
        return TitleManager.getInstance().getTitle(docId);
    }

    @Test
    public void urlsResolveAgainstTheirBaseWithAnchorsAndSections() throws Exception {
        Title title = register("K2TSDATA");
        // The relative url takes the base's folder: 1aspirin.htm against d/aspirin.htm gives
        // d/1aspirin.htm, topic 0, section 1, named Aspirin dosage in base.ttl.
        Reference ref = title.createReference("1aspirin.htm#dose", "d/aspirin.htm");
        assertEquals("d/1aspirin.htm#dose", ref.getUrl());
        assertEquals(1, ref.getSection(-1));
        assertEquals("Aspirin dosage", ref.getTopic().getDisplayName());

        assertEquals("d/ibuprofen.htm", title.createReference("../d/ibuprofen.htm", "d/aspirin.htm").getUrl());
        // A bare anchor keeps the base topic and replaces its anchor x with top.
        Reference self = title.createReference("#top", "d/aspirin.htm#x");
        assertEquals("d/aspirin.htm", self.getTopicUrl());
        assertEquals("top", self.getAnchor());

        // Section 1 of d/aspirin.htm is topic 0.
        Reference section = self.adjustFor(1);
        assertEquals("d/1aspirin.htm", section.getTopicUrl());
        assertEquals(1, section.getSection(-1));

        // The popup: prefix is dropped before resolving, so the reference lands on topic 3.
        Reference popup = title.createReference("popup:ibuprofen.htm", "d/aspirin.htm");
        assertTrue(popup.isPopup());
        assertEquals("Ibuprofen", popup.getTopic().getDisplayName());

        // The test expects QU01 to read as CME question sequence 1, and toString to drop the
        // artinart: prefix and the label= key.
        ArtInArtReference question = new ArtInArtReference(title, "artinart:KCME%QU01:url=aspirin.htm");
        assertTrue(question.isCmeQuestion());
        assertEquals(1, question.getCmeSequence());
        assertEquals("FORM%BUTN:Next", new ArtInArtReference(title, "artinart:FORM%BUTN:label=Next").toString());
        // Wrapped from a plain topic url, the reference carries no art-in-art codes, so toString
        // gives only %.
        ArtInArtReference plain = new ArtInArtReference(title.createReference("d/aspirin.htm", null));
        assertFalse(plain.isSingleAnswer());
        assertEquals("%", plain.toString());
    }

    @Test
    public void unknownUrlsGiveNoTopic() throws Exception {
        Title title = register("K2TSDATA");
        // d/nothing.htm and zebra.htm are not urls in base.act, so both give null, as does a
        // reference to nothing.htm.
        assertNull(title.getTopic("d/nothing.htm"));
        assertNull(title.getTopic("zebra.htm"));
        assertNull(title.createReference("nothing.htm", "d/aspirin.htm").getTopic());
        assertNull(((ActTitle) title).getBinaryTopic(3)); // not a binary topic
    }

    @Test
    public void aRefreshTopicWithoutATargetIsItself() throws Exception {
        Title title = register("K2TRDATA");
        // Topic 3's flag word was 0, so after the patch the refresh flag is the only one set, and
        // the reference must still resolve to the topic itself.
        TitleFiles.setFlags(RuntimeEnvironment.getApplication().getDir("Omnio", Context.MODE_PRIVATE),
                "K2TRDATA", 3, 0x0010); // REC_REFRESH, and its text names no url
        assertEquals("d/ibuprofen.htm", title.createReference("d/ibuprofen.htm", null).getTopic().getUrl());
    }

    @Test
    public void lookupsByOrdinalPrefixAndAttribute() throws Exception {
        ActTitle title = (ActTitle) register("K2TSDATA");
        // Ordinals follow base.act order, so 3 is d/ibuprofen.htm and {1, 3} gives topics 1 and 3.
        assertEquals("d/ibuprofen.htm", title.getTopic(3).getUrl());
        Topic[] topics = title.getTopics(new int[] {1, 3});
        assertEquals("d/1ibuprofen.htm", topics[0].getUrl());
        assertEquals("d/ibuprofen.htm", topics[1].getUrl());
        // The prefix d/1 matches the two section topics, 0 and 1.
        assertEquals(2, title.getTopics("d/1").length);
        // The lookup uses base.atr, whose only entry, TopicType=Control, points at topic 2.
        assertEquals("d/aspirin.htm", title.getTopics("TopicType", "Control")[0].getUrl());
        assertEquals(2, title.getAttributeIndex().getOrdinal()); // after the index and the hidden one
        Index index = title.getIndex("Drugs");
        // Entries are Aspirin, Ibuprofen and Pain; pa finds Pain at ordinal 2 only as a prefix, so
        // the partial match must ignore case, and q matches nothing.
        assertEquals(2, index.ordinalOfPartial("pa"));
        assertEquals(-1, index.ordinalOf("pa"));
        assertEquals(-1, index.ordinalOfPartial("q"));
        // the empty section 1 of ibuprofen has no name
        assertArrayEquals(new String[] {"Overview", null}, title.getTopic("d/ibuprofen.htm").getSectionNames());
    }

    @Test
    public void partsLoadOnDemandAndAgainAfterRelease() throws Exception {
        Title title = register("K2TSDATA");
        // Entry 2 is Pain, whose references are topics 2 and 3, in that order.
        IndexEntry pain = title.getIndex("Drugs").getEntry(2);
        Reference[] refs = pain.getReferences();
        assertEquals("Ibuprofen", refs[1].getDisplayName());
        assertEquals("d/aspirin.htm", refs[0].getTopicUrl());
        assertFalse(pain.hasSingleReference());

        Toc toc = title.getToc();
        // After release, getToc reads base.toc again and returns a new object.
        TitleManager.getInstance().releaseTitle(title);
        assertNotSame(toc, title.getToc());
        assertEquals("Drugs", title.getToc().getRootEntries()[0].getDisplayName());
        // Two section names from base.tag, four topics from base.act and one index, Drugs, even
        // though base.i01 and base.atr are written too.
        assertEquals(2, title.getSectionCount());
        assertEquals(4, title.getCount());
        assertEquals(1, title.getIndexCount());
        assertEquals("Test Drugs", title.getDisplayName());
    }

    @Test
    public void aTitleMemoryReadsTheFilesOfItsTitle() throws Exception {
        register("K2TSDATA");
        // The first byte of base.idx as written is 1.
        try (InputStream is = new DataSource.TitleMemory(7, "K2TSDATA").openInputStream("base.idx")) {
            assertEquals(1, is.read());
        }
    }

    @Test
    public void missingFilesLeaveOnlyTheirPartOut() throws Exception {
        // Without base.toc and base.i00 the contents and index are null, but topics still load;
        // topic 3's section 0 inflates back to its html.
        Title title = register("K2TMDATA", "base.toc", "base.i00");
        assertNull(title.getToc());
        assertNull(title.getIndex("Drugs"));
        assertEquals(TitleFiles.HTML[3], new String(title.getTopic(3).getSection(0), "ISO-8859-1"));

        // Without install.cfg the title cannot be registered, and register returns null.
        assertNull(register("K2NCDATA", "install.cfg"));
    }
}
