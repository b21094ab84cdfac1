/*
 * Pins the rules of the string, date, conversion and comparison helpers with fixed inputs,
 * including how each treats null, empty and malformed values.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class UtilRulesTest {

    @Test
    public void stringParserKeepsEmptyTokensAndCountsAll() {
        // Adjacent delimiters yield empty tokens, so "a,, b;c" splits into five.
        StringParser st = new StringParser("a,, b;c", ", ;");
        assertEquals(5, st.countTokens());
        assertEquals("a", st.nextToken());
        // countTokens keeps reporting the total after nextToken, not the tokens that remain.
        assertEquals(5, st.countTokens());
        assertArrayEquals(new String[] {"a", "", "", "b", "c"}, st.tokens());
        // Null or empty input gives an empty result, not null.
        assertEquals(0, StringParser.split(null, "~").length);
        assertEquals(0, StringParser.splitIntoVector("", ",").size());
        // Without a delimiter list, a tab still separates tokens.
        assertArrayEquals(new String[] {"x", "y"}, new StringParser("x\ty").tokens());
    }

    @Test
    public void keyValueTokenizerTrimsKeysAndIgnoresCase() {
        // A value keeps any later = signs, so the URL keeps its query.
        KeyValueTokenizer kvt = new KeyValueTokenizer("label=Go, URL=a.htm?x=1,options=a b");
        assertEquals("Go", kvt.getValue("label"));
        // Keys match regardless of case.
        assertEquals("a.htm?x=1", kvt.getValue("url"));
        assertEquals("a b", kvt.getValue("Options"));
        assertNull(kvt.getValue("answer"));
        // A missing key or null input yields null.
        assertNull(new KeyValueTokenizer(null).getValue("url"));
    }

    @Test
    public void dateAndTypeConversions() {
        // makeDate takes a 1-based month, so 3 is March and 12 is Calendar.DECEMBER, at midnight.
        Date date = DateUtils.makeDate(2024, 3, 5).getTime();
        assertEquals("2024.03.05", TypeConversions.dateToString_yyyyMMdd(date, '.'));
        assertEquals("5 March 2024", TypeConversions.dateToString_dMMMMyyyy(date));
        assertEquals(date, DateUtils.parseDottedDate("2024.03.05").getTime());
        // Only dots are accepted, and month 13 is rejected rather than rolled over.
        assertNull(DateUtils.parseDottedDate("2024-03-05"));
        assertNull(DateUtils.parseDottedDate("2024.13.05"));
        assertNull(DateUtils.parseDottedDate(null));
        // Adding 13 hours and then taking startOfDay must return the same midnight.
        assertEquals(date, DateUtils.startOfDay(new Date(date.getTime() + 13 * 3600 * 1000L)));
        Calendar c = DateUtils.makeDate(2024, 12, 31);
        assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));

        // Surrounding spaces are trimmed; null converts to 0 and to false.
        assertEquals(12, TypeConversions.stringToInt(" 12 "));
        assertEquals(0, TypeConversions.stringToInt(null));
        assertTrue(TypeConversions.stringToBoolean("TRUE"));
        assertFalse(TypeConversions.stringToBoolean(null));
        assertArrayEquals(new int[] {28, 14, 7},
            TypeConversions.stringArrayToIntArray(TypeConversions.csvToStringArray("28, 14,7")));
        // One non-number makes the whole array null.
        assertNull(TypeConversions.stringArrayToIntArray(new String[] {"x"}));
        assertNull(TypeConversions.csvToStringArray(null));
    }

    @Test
    public void comparatorOrder() {
        WeightedStringComparator wsc = WeightedStringComparator.getInstance();
        // Accents and case are ignored, so é compares equal to E.
        assertEquals(0, wsc.compare("Caf\u00e9", "CAFE"));
        assertTrue(wsc.compare("abc", "abd") < 0);
        // A string that is a prefix of another sorts first.
        assertTrue(wsc.compare("ab", "abc") < 0);
        assertTrue(wsc.compare("b", "Abc") > 0);
        // comparePartial matches when the second string is a prefix of the first; a shorter first
        // string sorts before it.
        assertEquals(0, wsc.comparePartial("Aspirin", "asp"));
        assertTrue(wsc.comparePartial("As", "asp") < 0);
        // The limit of 3 compares only the first three characters.
        assertEquals(0, wsc.compare("abcX", "ABCY", 3));
        byte[] heart = EncodingConversions.unicodeToISO8859Bytes("Heart");
        // The static byte form compares heart.length bytes, so the longer text still matches.
        assertEquals(0, WeightedStringComparator.compare(heart, "heart failure".getBytes(), heart.length));
        assertTrue(wsc.compare(heart, "Hear".getBytes(), -1, false) > 0);
        // The Object overload takes a byte array and compares it to a String, ignoring case.
        assertEquals(0, wsc.compare((Object) heart, "HEART"));
        // A character outside Latin-1 becomes ? while é survives the round trip.
        assertEquals("?\u00e9", new String(EncodingConversions.iso8859ToUnicode(
            EncodingConversions.unicodeToISO8859Bytes("\u2122\u00e9"), 0, 2)));
    }
}
