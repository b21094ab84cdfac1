package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ZLibInputStreamImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.DateUtils;

import org.junit.Test;

/**
 * No valid serial number or unlock code is made here: the codes below are well formed but carry
 * a checksum of zero ("4444"), so the checks must refuse them.
 */
public class LicenceCodesTest {
    private static final String DEVICE = "A4B5C6D7E8";
    private final Scramble scramble = new UnlockCode(null);

    @Test
    public void pack5RoundTrip() throws Exception {
        byte[] packed = scramble.pack5("kzab94xw");
        assertEquals(5, packed.length);
        assertEquals("KZAB94XW", scramble.unpack5(packed));
        try {
            scramble.pack5("K3");
            fail();
        } catch (IllegalEncodingException expected) {
        }
    }

    @Test
    public void serialNumberRefusesMalformedAndBadChecksum() throws Exception {
        String[] malformed = {"", "K2AB", "K3AB-CD34-EFGH-IJKL"};
        for (int i = 0; i < malformed.length; i++) {
            try {
                new SerialNumber(malformed[i]);
                fail(malformed[i]);
            } catch (Exception expected) {
            }
        }
        String wrongChecksum = scramble.encode("4444" + "K5" + "444A4B" + "K5K6");
        try {
            new SerialNumber(wrongChecksum);
            fail();
        } catch (IllegalEncodingException e) {
            assertEquals("Incorrect checksum", e.getMessage());
        }
    }

    @Test
    public void unlockCodeRefusesMalformedAndBadChecksum() throws Exception {
        String[] malformed = {null, "", "K3AB-CD34", "K2AB-CD45-EFGH"};
        for (int i = 0; i < malformed.length; i++) {
            UnlockCode code = new UnlockCode(malformed[i]);
            assertFalse(code.isValid());
            assertFalse(code.isChecksumValid(DEVICE));
        }
        // well formed, expiring 2030-01-15, bundle "K5K6", checksum zero
        String body = "K5" + "444A4B" + scramble.toBase32String((30 << 9) | (0 << 5) | 15, 3) + "K5K6";
        UnlockCode code = new UnlockCode(scramble.encode("4444" + body));
        assertTrue(code.isValid());
        assertEquals(2, code.decodeBundleString().length);
        assertEquals(DateUtils.makeDate(2030, 1, 15).getTime(), code.decodeBundleString()[0].getExpirationDate());
        assertFalse(code.isChecksumValid(DEVICE));
        assertEquals(code.toString(), new UnlockCode(code.toString()).toString());
    }

    @Test
    public void teavInputStreamUndoesTeav() throws Exception {
        byte[] key = "0123456789abcdef".getBytes("ISO-8859-1");
        byte[] control = "\u0000(c) control 002".getBytes("ISO-8859-1");
        byte[] encoded = new TEAV(key).encode(control);
        assertEquals(16, encoded.length);
        assertFalse(java.util.Arrays.equals(control, encoded));

        // a topic: zlib data enciphered, with a tail shorter than a block
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(zipped);
        byte[] topic = "<p>Dose: 5 mg twice daily</p>".getBytes("ISO-8859-1");
        dos.write(topic);
        dos.close();
        byte[] cipher = new TEAV(key).encode(zipped.toByteArray());
        ZLibInputStreamImpl in = new ZLibInputStreamImpl(new TEAVInputStream(new ByteArrayInputStream(cipher), key));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) {
            out.write(c);
        }
        assertArrayEquals(topic, out.toByteArray());
    }
}
