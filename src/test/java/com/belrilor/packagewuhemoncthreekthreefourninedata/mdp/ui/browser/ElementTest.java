/*
 * Checks the HTML scanner and form helpers by feeding fixed strings and asserting what comes back.
 * Each readNextElement call fills the one shared Element with the next text run or tag and returns
 * the index to resume from, so each call gets the index returned by the one before it. The
 * attribute getters read only the tag read last.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ElementTest {

    @Test
    public void readsTagsTextAndSkipsComments() {
        // Comments and the doctype must be skipped, so the bold tag inside the comment never comes
        // out as an element.
        String html = "<!DOCTYPE html><!-- <b>not bold</b> -->a &lt;&#65;&#x42;&amp;x &copy; < b<TD align=right valign='center' bgcolor=Red>"
            + "<hr width=\"50%\" size=3/></td>";
        Element e = new Element();
        int idx = e.readNextElement(html, 0);
        assertEquals(0, e.type);
        // Numeric and &lt; entities are decoded, but &copy; stays literal, and a lone < followed
        // by a space stays text.
        assertEquals("a <AB&x &copy; < b", e.value);
        idx = e.readNextElement(html, idx);
        assertEquals("TD", e.tag);
        assertFalse(e.isClosingTag());
        // Expects 5 for right and 32 for center; the second argument is the fallback.
        assertEquals(5, e.getAlignVal("align", 6));
        assertEquals(32, e.getAlignVal("valign", 0));
        assertEquals(0xFF0000, e.getColorVal("bgcolor", 0));
        idx = e.readNextElement(html, idx);
        assertEquals("hr", e.tag);
        assertNull(e.getAttributeVal("align"));
        assertEquals(50, e.getPercentVal("width", -1));
        // A percent width is not read as an int, so the default 200 comes back.
        assertEquals(200, e.getIntVal("width", 200));
        assertEquals(3, e.getIntVal("size", 1));
        e.readNextElement(html, idx);
        assertTrue(e.isClosingTag());
        // After the closing tag is read, the hr's width no longer answers.
        assertNull(e.getAttributeVal("width"));
    }

    @Test
    public void attributeValues() {
        Element e = new Element();
        String font = "<font size=+2 color=#00ff80>";
        assertEquals(font.length(), e.readNextElement(font + "x", 0));
        // Expects 18 for +2 and 14 for 1, both with a default of 16.
        assertEquals(18, e.getSizeVal("size", 16));
        assertEquals(0x00FF80, e.getColorVal("color", 0));
        assertEquals(7, e.getColorVal("face", 7));
        e.readNextElement("<font size=1>", 0);
        assertEquals(14, e.getSizeVal("size", 16));
        e.readNextElement("<area coords=\"10,20,5\">", 0);
        // With true, the three numbers give x 5 and width 10; the list with a non-number below
        // gives null.
        BrowserRect r = e.getCoordVal("coords", true);
        assertEquals(5, r.x);
        assertEquals(10, r.width);
        e.readNextElement("<area coords='1,2,x,4'>", 0);
        assertNull(e.getCoordVal("coords", false));
    }

    @Test
    public void orderedAnswerNeedsEveryWord() {
        FormItem field = new FormItem();
        // Case and the comma, semicolon or space between words are ignored, but each listed option
        // must appear.
        field.parse("artinart:FORM%OLMA:options=red green blue");
        field.text = "Red, green;blue";
        assertTrue(field.isCorrect());
        field.text = "red";
        assertFalse(field.isCorrect());
    }

    @Test
    public void formParserKeepsResultAndScript() {
        // generateHtml is stubbed to return null so that parse can be checked for the result and
        // script alone.
        FormParser parser = new FormParser() {
            protected String generateHtml(Vector varDefs, String result, String script, String comment) {
                return null;
            }
        };
        parser.parse("<title>Dose</title><var>kg</var><result>kg*2</result><script>go()</script>");
        assertEquals("kg*2", parser.getResult());
        assertEquals("go()", parser.getScript());
    }
}
