/*
 * Tests CME units built from the control topic TitleFiles writes, whose UnitID is the document id
 * and whose UnitTitle is the display name. A unit takes answers keyed by type and sequence. The
 * manager reports when something needs submitting and renders the submittal XML. commit stores it,
 * so a new ActCMEManager reads the same units back.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.CMEManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L5: CME units come from the control topics of a CME title, take answers and are kept. */
@RunWith(RobolectricTestRunner.class)
public class CmeUnitsTest {

    @Test
    public void unitsAreBuiltAnsweredSubmittedAndKept() throws Exception {
        ActTitleRulesTest.register("K2GFDATA");
        CMEManager manager = TitleManager.getInstance().getCmeManager();
        ActCMEUnit unit = (ActCMEUnit) manager.getCMEUnit("K2GFDATA");
        assertEquals("Aspirin basics", unit.getDisplayName());
        assertEquals("d/aspirin.htm", unit.getUrl());
        assertFalse(manager.needsSubmitting());

        // One answer (type 0, sequence 1, option 2, correct) is enough for needsSubmitting to turn
        // true.
        unit.addAnswer(0, 1, new int[] {2}, null, true);
        assertTrue(manager.needsSubmitting());
        String xml = manager.getSubmittalXml("a&b@example.com", "42");
        // The email is XML-escaped, & becoming &amp;.
        assertTrue(xml, xml.contains("<Email>a&amp;b@example.com</Email>"));
        assertTrue(xml, xml.contains("<unit id=\"K2GFDATA\" docid=\"K2GFDATA\">\n"
                + "    <answer type=\"0\" sequence=\"1\" options=\"2\" correct=\"true\"></answer>"));

        assertTrue(manager.commit());
        CMEManager reloaded = new ActCMEManager();
        // A fresh manager reads what commit stored and renders identical XML.
        assertEquals(xml, reloaded.getSubmittalXml("a&b@example.com", "42"));
        assertEquals("d/aspirin.htm", reloaded.getCMEUnit("K2GFDATA").getReference("Control").getTopic().getUrl());
        assertTrue(Arrays.asList(reloaded.getCMEUnits()).contains(unit));
    }

    @Test
    public void answersChangeOnlyWhileTheUnitIsOpen() throws Exception {
        ActTitleRulesTest.register("K2GFRULE");
        CMEManager manager = TitleManager.getInstance().getCmeManager();
        ActCMEUnit unit = (ActCMEUnit) manager.getCMEUnit("K2GFRULE");
        unit.addAnswer(0, 1, new int[] {2}, null, false);
        // A second answer with the same type and sequence replaces the first, so only options 3
        // remains.
        unit.addAnswer(0, 1, new int[] {3}, null, true);
        assertTrue(manager.getSubmittalXml("u", "1").contains("options=\"3\" correct=\"true\""));

        // After setStatus(1), changing sequence 1 is ignored, but a new sequence 2 is still added.
        unit.setStatus(1);
        unit.addAnswer(0, 1, new int[] {4}, null, false);
        unit.addAnswer(0, 2, new int[] {1}, null, true);
        String xml = manager.getSubmittalXml("u", "1");
        assertTrue(xml, xml.contains("options=\"3\"") && xml.contains("sequence=\"2\""));
        assertFalse(xml, xml.contains("options=\"4\""));

        // After setStatus(5) the unit is left out of the XML entirely.
        unit.setStatus(5);
        unit.addAnswer(0, 3, new int[] {1}, null, true);
        assertFalse(manager.getSubmittalXml("u", "1").contains("K2GFRULE"));
    }
}
