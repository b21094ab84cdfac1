/*
 * Checks that the history, bookmark and back-stack managers write their entries with save and that
 * a new manager of the same kind rebuilds them with load. Three small entry subclasses stand for a
 * topic, a table-of-contents node and an index position, and each one's view returns true. After
 * load, the entries must point again at the same title and index objects and keep their ordinal,
 * name path, URL and display name. The second test unregisters one title between save and load, so
 * that the entries pointing into it are dropped and the others are kept.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act.ActTitleRulesTest;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Index;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Reference;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TocEntry;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.BrowserPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L4: history, bookmarks and back stack save and load their entries. */
@RunWith(RobolectricTestRunner.class)
public class HistoryManagersTest {

    /**
     * Each subclass has a public no-argument constructor next to the one that sets its fields;
     * view returns true without using the controller.
     */
    public static class TopicEntry extends AbstractTopicHistoryEntry {
        public TopicEntry() {
        }

        TopicEntry(Reference ref) {
            // The remaining arguments are fixed values; after load the test looks only at the
            // reference's URL and the display name.
            super(ref, 3, new BrowserPoint(0, 40), 2, new String[] {"a"});
        }

        public boolean view(AbstractController controller) {
            return true;
        }
    }

    public static class TocEntryView extends AbstractTocHistoryEntry {
        public TocEntryView() {
        }

        /**
         * The test passes the table-of-contents root and child index 0, which reloads with the
         * name path "Contents", "Drugs".
         */
        TocEntryView(TocEntry entry, int childIndex) {
            super(entry, childIndex);
        }

        public boolean view(AbstractController controller) {
            return true;
        }
    }

    public static class IndexEntryView extends AbstractIndexHistoryEntry {
        public IndexEntryView() {
        }

        IndexEntryView(Index index, int ordinal) {
            super(index, ordinal);
        }

        public boolean view(AbstractController controller) {
            return true;
        }
    }

    @Test
    public void entriesSurviveSaveAndLoad() throws Exception {
        Title title = ActTitleRulesTest.register("K2TSDATA");
        AbstractController controller = Controller.getController();
        Index index = title.getIndex("Drugs");

        HistoryManager history = new HistoryManager(controller);
        history.addEntry(new TopicEntry(title.createReference("d/1aspirin.htm#dose", null)));
        history.addEntry(new TocEntryView(title.getToc().getRoot(), 0));
        history.addEntry(new IndexEntryView(index, 1));
        history.save();
        history = new HistoryManager(controller);
        history.load();
        // Entries come back newest first: the index entry, added last, is at 0 and the topic
        // entry, added first, is at 2.
        HistoryEntry[] entries = history.getEntries();
        assertEquals(3, entries.length);
        // assertSame requires load to resolve the index to the very object returned by
        // title.getIndex, not to an equal one.
        assertSame(index, ((IndexEntryView) entries[0]).getIndex());
        assertEquals(1, ((IndexEntryView) entries[0]).ordinal);
        assertSame(title, entries[1].getTitle());
        assertArrayEquals(new String[] {"Contents", "Drugs"}, ((TocEntryView) entries[1]).namePath);
        assertEquals("d/1aspirin.htm#dose", ((TopicEntry) entries[2]).ref.getUrl());
        // The display name comes from the title's data for the reference with the "#dose" anchor,
        // not from the URL text itself.
        assertEquals("Aspirin dosage", entries[2].getDisplayName());

        BookmarkManager bookmarks = new BookmarkManager(controller);
        bookmarks.addEntry(new TopicEntry(title.createReference("d/ibuprofen.htm", null)));
        bookmarks.addEntry(new IndexEntryView(index, 2));
        bookmarks.save();
        bookmarks = new BookmarkManager(controller);
        bookmarks.load();
        // Both bookmarks are read back; only their count is checked.
        assertEquals(2, bookmarks.getEntries().length);

        BackstackManager back = new BackstackManager(controller);
        back.addEntry(new IndexEntryView(index, 0));
        back.addEntry(new TopicEntry(title.createReference("d/aspirin.htm", null)));
        back.save();
        back = new BackstackManager(controller);
        back.load();
        // The topic added last is the most recent entry of the back stack; goBack returns true and
        // leaves the index entry on top, which belongs to the same title.
        assertEquals("Aspirin", back.getMostRecentEntry().getDisplayName());
        assertEquals(true, back.goBack());
        assertSame(title, back.getMostRecentEntry().getTitle());
    }

    @Test
    public void entriesOfARemovedTitleAreDroppedOnLoadAndTheRestKept() throws Exception {
        Title kept = ActTitleRulesTest.register("K2TSDATA");
        Title removed = ActTitleRulesTest.register("K2TSGONE");
        AbstractController controller = Controller.getController();

        BookmarkManager bookmarks = new BookmarkManager(controller);
        bookmarks.addEntry(new TopicEntry(kept.createReference("d/aspirin.htm", null)));
        bookmarks.addEntry(new TopicEntry(removed.createReference("d/aspirin.htm", null)));
        bookmarks.addEntry(new IndexEntryView(kept.getIndex("Drugs"), 1));
        bookmarks.save();
        HistoryManager history = new HistoryManager(controller);
        history.addEntry(new TopicEntry(kept.createReference("d/ibuprofen.htm", null)));
        history.addEntry(new TocEntryView(removed.getToc().getRoot(), 0));
        history.addEntry(new IndexEntryView(removed.getIndex("Drugs"), 0));
        history.save();

        // The title is unregistered only after both managers have saved, so the stored data still
        // names it when the new managers load.
        DataSource.getInstance().unregister("K2TSGONE");
        bookmarks = new BookmarkManager(controller);
        bookmarks.load();
        HistoryEntry[] marks = bookmarks.getEntries();
        // Three bookmarks were saved and one of them is in the removed title, which leaves 2, both
        // in K2TSDATA and in their original relative order.
        assertEquals(2, marks.length);
        assertEquals("K2TSDATA", marks[0].getTitle().getDocumentId());
        assertEquals("K2TSDATA", marks[1].getTitle().getDocumentId());
        history = new HistoryManager(controller);
        history.load();
        // Of three history entries, the TOC and index entries belong to the removed title, so only
        // the kept topic entry survives.
        assertEquals(1, history.getEntries().length);
        assertEquals("Ibuprofen", history.getEntries()[0].getDisplayName());
    }
}
