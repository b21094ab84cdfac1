/*
 * Checks that a title written into the app's private directory by TitleFiles.write can be found
 * and read. AndroidDataSource registers the title; TitleManager then reads its name, version,
 * category and group, a topic's sections and see-also list, the contents tree and an index entry.
 * A second test checks how a title's file is named and listed. The walk helper flattens a contents
 * tree into text such as Name:url[child child], so a whole tree is compared in one assertion.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act.TitleFiles;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Index;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TocEntry;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Topic;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** L3: a title in storage is registered, listed and opened; its files are listed and named. */
@RunWith(RobolectricTestRunner.class)
public class TitleStorageTest {

    @Test
    public void registeredTitleIsListedOpenedAndSearched() throws Exception {
        TitleFiles.write(RuntimeEnvironment.getApplication().getDir("Omnio", Context.MODE_PRIVATE),
                "K2TSDATA", "Test Drugs");
        AndroidDataSource ds = (AndroidDataSource) DataSource.getInstance();
        // checkAvailableMemory runs with no files before register records the title under its id
        // with version 1.2.
        ds.checkAvailableMemory(0, new String[0]);
        ds.register("K2TSDATA", "1.2");

        TitleManager manager = TitleManager.getInstance();
        Title title = manager.getTitle("K2TSDATA");
        assertEquals("Test Drugs", title.getDisplayName());
        assertEquals("1.2", title.getVersion());
        // The title must be the only one in its category and the single title of the group named
        // by its display name.
        assertArrayEquals(new Title[] {title}, manager.getTitlesByCategory(manager.getCategory("kdrg")));
        assertSame(title, manager.getTitleGroup("Test Drugs").getSingleTitle());

        Topic topic = title.getTopic("d/aspirin.htm");
        assertEquals("Aspirin", topic.getDisplayName());
        // Sections can be fetched by position or by name: section 0 holds HTML[2], and the section
        // named Do holds HTML[0]. Both are read as ISO-8859-1.
        assertEquals(TitleFiles.HTML[2], new String(topic.getSection(0), "ISO-8859-1"));
        assertEquals(TitleFiles.HTML[0], new String(topic.getSection("Do"), "ISO-8859-1"));
        assertEquals("Ibuprofen", topic.getSeeAlsoList()[0].getDisplayName());

        // Contents holds the Drugs entry with two topics, followed by a Dosing topic.
        assertEquals("Contents[Drugs[Aspirin:d/aspirin.htm Ibuprofen:d/ibuprofen.htm] Dosing:d/1aspirin.htm]",
                walk(title.getToc().getRoot()));

        Index index = title.getIndex("Drugs");
        // ordinalOf gives the entry's position in the index. That entry's single reference leads
        // to the ibuprofen topic.
        assertEquals("d/ibuprofen.htm",
                index.getEntry(index.ordinalOf("ibuprofen")).getSingleReference().getTopic().getUrl());
    }

    @Test
    public void filesOfATitleInDeviceMemoryAreListedAndNamed() throws Exception {
        TitleFiles.write(RuntimeEnvironment.getApplication().getDir("Omnio", Context.MODE_PRIVATE),
                "K2TSDATA", "Test Drugs");
        AndroidDataSource ds = (AndroidDataSource) DataSource.getInstance();
        // no store is current before a file is found
        assertTrue(ds.getUrlFor("K2TSDATA", "install.cfg").endsWith("/K2TSDATA/install.cfg"));
        // Listing with 4 and install returns install.cfg as the only name.
        assertArrayEquals(new String[] {"install.cfg"}, ds.listFiles(4, "K2TSDATA", "install"));
    }

    private static String walk(TocEntry entry) {
        // Works depth first. Each entry gives its display name, then :url if it has a reference,
        // then its children in brackets separated by spaces. A leaf entry gives just Name:url.
        StringBuilder sb = new StringBuilder(entry.getDisplayName());
        if (entry.hasReference()) {
            sb.append(':').append(entry.getReference().getTopicUrl());
        }
        if (entry.hasChildren()) {
            sb.append('[');
            TocEntry[] children = entry.getChildren();
            for (int i = 0; i < children.length; i++) {
                sb.append(i > 0 ? " " : "").append(walk(children[i]));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
