/*
 * Turns short uppercase strings over a 32-symbol alphabet ('4' to '9', then 'A' to 'Z') into
 * scrambled codes and back, and parses the bundle part of such a code into ProductInfo entries.
 * encode(String) packs each symbol into 5 bits (pack5), scrambles the bytes with a chained XOR,
 * and turns the bytes back into symbols (unpack5). decode(String) normalizes typed input and runs
 * the same steps in reverse, with strict checks on the padding bits. decodeBundleString walks
 * 2-character tokens and hands special tokens to the duration, date, channel and product-id
 * helpers, each of which reports how many characters it consumed. Decoding a bundle writes the
 * shared removeIfExpired and expirationDate fields.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public abstract class Scramble
{
  /**
   * Set to true by decodeBundleString when it meets a ZZ or Z6 token; decoding a bundle does not
   * set it back to false.
   */
  protected boolean removeIfExpired;
  /**
   * Holds the construction time until a Z6 or Z8 token makes decodeDuration overwrite it with
   * midnight of the computed day.
   */
  protected Date expirationDate = new Date();
  public abstract ProductInfo[] decodeBundleString();

  /**
   * Bit layout of the 15-bit date that decodeDate reads from three symbols: the day is in bits 0
   * to 4, the 0-based month index in bits 5 to 8, and the year offset from 2000 in bits 9 to 14.
   */
  protected static final int MONTH_MASK = 15;
  protected static final int MONTH_SHIFT = 5;

  protected static final int YEAR_MASK = 63;
  protected static final int YEAR_SHIFT = 9;

  protected static final int DAY_MASK = 31;
  protected static final int DAY_SHIFT = 0;

  protected boolean DEBUG = false;

  /**
   * BASE_5 is the character code of '4', the symbol for value 0. GAP_9_A is the distance from the
   * code just after '9' up to 'A', so the alphabet skips the punctuation between them.
   */
  protected final int BASE_5 = 52;
  protected final int GAP_9_A = 7;
  protected final int TOP_5 = 66;

  protected static final int IMMEDIATE_EXPIRATION = 16;

  /**
   * Maps a 5-bit value to its symbol. Values 0 to 5 give '4' to '9'; from 6 up, the +7 jump lands
   * on letters. For example, 6 becomes 52+6=58, then 65, which is 'A', and 31 becomes 'Z'.
   * decodeChar is its inverse.
   */
  protected char encodeBits(int e)
  {
    if ((e += BASE_5) > '9') e += GAP_9_A;
    return(char)e;
  }
  protected int decodeChar(int c)
  {
    if (c > '9') c -= GAP_9_A;
    return c - BASE_5;
  }

  public int packed5Length(String s)
  {
    return packed5Length(s, true);
  }

  /**
   * Gives the number of bytes needed for s.length() 5-bit values. With z the result rounds up;
   * without it the result rounds down, so trailing partial bits are dropped. For example, 3
   * symbols are 15 bits: 2 bytes padded, 1 byte unpadded.
   */
  public int packed5Length(String s, boolean z)
  {
    return(s.length()*5  +  (z ? 7 : 0)) / 8;
  }

  public byte[] pack5(String s) throws IllegalEncodingException
  {
    return pack5(s, true);
  }

  /**
   * Packs symbols big-endian into bytes, 5 bits each, after uppercasing the input. mod5 is how
   * many high bits of bb[pi] are already filled. Each case writes as much of ch as fits and, if
   * bits remain, starts the next byte with them. Any character outside '4' to '9' and 'A' to 'Z'
   * throws.
   */
  public byte[] pack5(String s, boolean allowPad) throws IllegalEncodingException
  {
    s = s.toUpperCase();
    char[] ca = s.toCharArray();
    int plen = packed5Length(s, allowPad);
    int mod5 = 0;
    int i = 0;
    int pi = 0;
    byte[] bb = new byte[plen];
    while (i < ca.length  &&  pi < plen)
    {
      if (ca[i] < '4'  ||  ca[i] > 'Z'
       || ca[i] > '9'  &&  ca[i] < 'A') throw new IllegalEncodingException("Illegal character: "+ca[i]);
      int ch = decodeChar(ca[i]);
      switch(mod5)
      {
      case 0:
        bb[pi] = ((byte)((ch << 3) & 0xf8));
        mod5 = 5;
        break;
      case 1:
        bb[pi] |= ((byte)((ch << 2) & 0x7c));
        mod5 = 6;
        break;
      case 2:
        bb[pi] |= ((byte)((ch << 1) & 0x3e));
        mod5 = 7;
        break;
      case 3:
        bb[pi++] |= ((byte)(ch & 0x1f));
        mod5 = 0;
        break;
      case 4:
        bb[pi++] |= ((byte)((ch >> 1) & 0x0f));
        // The pi < plen guard stops the spilled low bits from being written past the array when
        // the unpadded length leaves no room for them.
        if (pi < plen) bb[pi] = ((byte)((ch << 7) & 0x80));
        mod5 = 1;
        break;
      case 5:
        bb[pi++] |= ((byte)((ch >> 2) & 0x7));
        if (pi < plen) bb[pi] = ((byte)((ch << 6) & 0xc0));
        mod5 = 2;
        break;
      case 6:
        bb[pi++] |= ((byte)((ch >> 3) & 0x3));
        if (pi < plen) bb[pi] = ((byte)((ch << 5) & 0xe0));
        mod5 = 3;
        break;
      case 7:
        bb[pi++] |= ((byte)((ch >> 4) & 0x1));
        if (pi < plen) bb[pi] = ((byte)((ch << 4) & 0xf0));
        mod5 = 4;
        break;
      }
      i++;
    }
    // In strict mode, when mod5 ends nonzero, the low mod5 bits of the last input symbol must be
    // zero; otherwise the input is rejected.
    if (!allowPad  &&  mod5 != 0)
    {
      int pad = 0xFF >> (8 - mod5);
      if ((decodeChar(ca[ca.length-1]) & pad) != 0)
          throw new IllegalEncodingException();
    }
    if (DEBUG)
    {
      for (i = 0;  i < pi;  i++) System.out.print(Integer.toHexString(bb[i] & 0xff)+" ");
      System.out.println();
    }
    return bb;
  }

  public String unpack5(byte[] bb) throws IllegalEncodingException
  {
    return unpack5(bb, 0, bb.length, true);
  }

  public String unpack5(byte[] bb, boolean allowPad) throws IllegalEncodingException
  {
    return unpack5(bb, 0, bb.length, allowPad);
  }

  /**
   * Inverse of pack5: reads 5-bit groups from bb[bbi..bbi+bblen) into symbols. mod5 is the bit
   * offset of the next group inside bb[i]. Cases 4 to 7 straddle into the next byte, which reads
   * as zeros past the end. The output holds floor(8*bblen/5) symbols, plus one zero-filled symbol
   * when allowPad is set, so 2 bytes give 3 or 4 symbols.
   */
  public String unpack5(byte[] bb, int bbi, int bblen, boolean allowPad) throws IllegalEncodingException
  {
    if (DEBUG)
    {
      for (int i = bbi;  i < bbi+bblen;  i++) System.out.print(Integer.toHexString(bb[i] & 0xff)+" ");
      System.out.println();
    }
    char[] ca = new char[(bblen*8 + (allowPad ? 4 : 0)) / 5];
    int mod5 = 0;
    int i = bbi;
    int ci = 0;
    while (i < bbi+bblen  &&  ci < ca.length)
    {
      switch(mod5)
      {
      case 0:
        ca[ci++] = encodeBits((bb[i] >> 3) & 0x1f);
        mod5 = 5;
        break;
      case 1:
        ca[ci++] = encodeBits((bb[i] >> 2) & 0x1f);
        mod5 = 6;
        break;
      case 2:
        ca[ci++] = encodeBits((bb[i] >> 1) & 0x1f);
        mod5 = 7;
        break;
      case 3:
        ca[ci++] = encodeBits(bb[i++] & 0x1f);
        mod5 = 0;
        break;
      case 4:
        ca[ci++] = encodeBits(((bb[i++] << 1) & 0x1e) | ((i >= bbi+bblen) ? 0 : (bb[i] >> 7) & 1));
        mod5 = 1;
        break;
      case 5:
        ca[ci++] = encodeBits(((bb[i++] << 2) & 0x1c) | ((i >= bbi+bblen) ? 0 : (bb[i] >> 6) & 3));
        mod5 = 2;
        break;
      case 6:
        ca[ci++] = encodeBits(((bb[i++] << 3) & 0x1a) | ((i >= bbi+bblen) ? 0 : (bb[i] >> 5) & 7));
        mod5 = 3;
        break;
      case 7:
        ca[ci++] = encodeBits(((bb[i++] << 4) & 0x10) | ((i >= bbi+bblen) ? 0 : (bb[i] >> 4) & 15));
        mod5 = 4;
        break;
      }
    }
    // In strict mode, the low 8 - mod5 bits of the last byte, which no whole symbol covered, must
    // be zero.
    if (!allowPad  &&  mod5 != 0)
    {
      int pad = 0xFF >> mod5;
      if ((bb[bbi+bblen-1] & pad) != 0) throw new IllegalEncodingException();
    }
    return new String(ca, 0, ci);
  }

  public void encode(byte[] bb)
  {
    encode(bb, 0, bb.length);
  }

  /**
   * Scrambles in place. For each position i from the first to the second-to-last, every later byte
   * is XORed with bb[i] + i, truncated to a byte, where i is the absolute array index. When step i
   * runs, bb[i] already has its final value and is never touched again; this is what lets decode
   * undo the steps.
   */
  public void encode(byte[] bb, int bbi, int bblen)
  {
    int limit = bbi + bblen;
    for (int i = bbi;  i < limit-1;  i++)
    {
      for (int j = i+1;  j < limit;  j++)
      {
        bb[j] ^= (bb[i] + i);
      }
    }
  }

  protected void decode(byte[] bb)
  {
    decode(bb, 0, bb.length);
  }

  /**
   * Undoes encode by running the same steps from the last i back down to bbi. No step changes
   * bb[i] itself, and later steps in this order touch only higher indexes, so bb[i] still holds
   * the scrambled value encode used as its key, and XOR with the same key cancels. bbi must match
   * the one used for encoding because the key includes the absolute index.
   */
  protected void decode(byte[] bb, int bbi, int bblen)
  {
    int limit = bbi + bblen;
    for (int i = limit-2;  i >= bbi;  i--)
    {
      for (int j = i+1;  j < limit;  j++)
      {
        bb[j] ^= (bb[i] + i);
      }
    }
  }

  /**
   * Inserts spreadChar every spacePeriod characters, never before the first character, with at
   * most maxSpaces separators when maxSpaces > 0. For example, 20 characters with period 6 give
   * (20-1)/6 = 3 separators; maxSpaces = 2 caps that at 2, giving groups of 6, 6 and 8.
   */
  public static String space(String s, char spreadChar, int spacePeriod, int maxSpaces)
  {
    int olen = s.length();
    int nspaces = ((olen - 1) / spacePeriod);
    if (maxSpaces > 0  &&  nspaces > maxSpaces) nspaces = maxSpaces;
    char[] ca = new char[olen + nspaces];
    int sp = 0;
    for (int i = 0;  i < olen;  i++)
    {
      if (nspaces > 0  &&  i > 0  &&  i % spacePeriod == 0) { ca[sp++] = spreadChar;  nspaces--;  }
      ca[sp++] = s.charAt(i);
    }
    return new String(ca);
  }

  private static int countSpacers(char[] ca)
  {
    int nspacers = 0;
    int len = ca.length;
    for (int j = 0;  j < len;  j++)
    {
      if (!isLetterOrDigit(ca[j])) nspacers++;
    }
    return nspacers;
  }

  public static String normalize(String s)
  {
    char[] ca1 = s.toCharArray();
    char[] ca2 = ca1;
    int nspacers = countSpacers(ca1);
    if (nspacers > 0) ca2 = new char[ca1.length - nspacers];

    int j = 0;
    for (int i = 0, len = ca1.length;  i < len;  i++)
    {
      char ch = ca1[i];
      if (isLetterOrDigit(ch))
      {
        switch(ch)
        {
          case '0': ch = 'O';  break;
          case '1': ch = 'I';  break;
          case '2': ch = 'Z';  break;
          default:  ch = Character.toUpperCase(ch);
        }
        ca2[j++] = ch;
      }
    }
    return new String(ca2);
  }

  private static boolean isLetterOrDigit(char ch)
  {
    return (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9');
  }

  /**
   * Pads both when packing and when unpacking, so the result can be longer than s. For example, 14
   * symbols are 70 bits, which pack to 9 bytes and unpack to (72+4)/5 = 15 symbols. A bad
   * character is caught here, and the method then returns null.
   */
  public String encode(String s) throws IllegalEncodingException
  {
    String encode = null;
    try
    {
      byte[] bb = pack5(s);
      encode(bb, 0, bb.length);
      // If the preceding line is removed, encode returns the unencoded string!
      encode = unpack5(bb);
    }
    catch (IllegalEncodingException iee) { iee.printStackTrace(); }
    return encode;
  }

  /**
   * Unlike encode, packing and unpacking here are strict, so the trailing pad bits must be zero in
   * both steps. A failure in pack5 returns null; a padding failure in unpack5 is thrown to the
   * caller.
   */
  public String decode(String s) throws IllegalEncodingException
  {
    // Remove any whitespace, fix difficult-to-distinguish characters
    // and convert to upper case
    s = normalize(s);
    byte[] bb = null;
    try { bb = pack5(s, false); }
    catch (IllegalEncodingException iice) { iice.printStackTrace(); return null; }
    decode(bb, 0, bb.length);
    return unpack5(bb, false);
  }

  public int checksum(byte[] bb)
  {
    return checksum(bb, 0, bb.length);
  }

  /**
   * Adds each byte, sign-extended, shifted left by a rotating amount from 0 to 31. The rotation
   * carries over between the three passes over the range, and int overflow simply wraps.
   * SerialNumber keeps only the low 20 bits, through toBase32String(..., 4).
   */
  public int checksum(byte[] bb, int bbi, int bblen)
  {
    int csum = 0;
    int rot = 0;
    int stop = 3;
    int limit = bbi + bblen;
    for (int i = 0;  i < stop;  i++)
    {
      for (int j = bbi;  j < limit;  j++)
      {
        csum += bb[j] << rot;
        if (++rot >= 32) rot = 0;
      }
    }
    return csum;
  }

  /**
   * Encodes the date one year from now as (year - 2000)*10000 + month*100 + day. The month comes
   * from Calendar and is therefore 0-based.
   */
  public int getExpirationTime()
  {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
    int encDate = (c.get(Calendar.YEAR) - 2000) * 10000
                +  c.get(Calendar.MONTH) * 100
                +  c.get(Calendar.DATE);
    return encDate;
  }

  /**
   * Uses the same encoding as getExpirationTime, but for the current day.
   */
  public static int getTimestamp()
  {
    Calendar c = Calendar.getInstance();
    return (c.get(Calendar.YEAR) - 2000) * 10000
         +  c.get(Calendar.MONTH) * 100
         +  c.get(Calendar.DATE);
  }

  /**
   * Writes the low 5*len bits of i as len symbols, most significant first; higher bits are
   * dropped. The mask after each shift makes it behave as an unsigned shift. For example, 33 with
   * len 2 is 1*32 + 1, which gives "55".
   */
  public String toBase32String(int i, int len)
  {
    char[] c = new char[len];
    for (int b = len - 1;  b >= 0;  b--)
    {
      c[b] = encodeBits((byte)(i & 0x1f));
      i = (i >> 5) & 0x07ffffff;
    }
    return new String(c);
  }

  /**
   * Reads symbols right to left, placing each one 5 bits higher than the last. It inverts
   * toBase32String when the value fit in the given length.
   */
  public int fromBase32String(String s)
  {
    int i = 0;
    int sh = 0;
    for (int b = s.length() - 1;  b >= 0;  b--)
    {
      i |= (decodeChar(s.charAt(b)) << sh);
      sh += 5;
    }
    return i;
  }

  /**
   * Walks the bundle two characters at a time; endx counts the characters still unread. Special
   * codes hand off to helpers that start after the code and return how many characters they used
   * beyond it. Those characters are skipped together with the code, and any other pair becomes a
   * 2-character product id. A lone trailing character is ignored. A helper that reports too little
   * input makes the whole result null, which SerialNumber treats as an invalid bundle.
   */
  protected ProductInfo[] decodeBundleString(String bundleString)
  {
    Vector v = new Vector();
    int idx = 0;
    int endx = bundleString.length();
    while (endx > 1)
    {
      String prodId = bundleString.substring(idx, idx+2);
      if (prodId.equals("ZZ"))  removeIfExpired = true;
      else if (prodId.equals("Z4"))
      {
        // nch covers the product id and the channels, plus ZZ if present, so a value under 4 means
        // nothing followed the id.
        int nch = decodeStaticChannels(bundleString, idx+2, endx-2, v);
        if (nch < 4) return null;
        idx += nch;
        endx -= nch;
      }
      else if (prodId.equals("Z5"))
      {
        int nch = decodeDynamicChannels(bundleString, idx+2, endx-2, v);
        // Each dynamic channel needs a 2-character id plus an expiry of at least 2 characters, so
        // a product id with one channel totals at least 6. The helper also returns 0 when a date
        // or duration is bad.
        if (nch < 6) return null;
        idx += nch;
        endx -= nch;
      }
      else if (prodId.equals("Z6"))
      {
        // Z6 and Z8 both set expirationDate from a relative duration; only Z6 also sets
        // removeIfExpired.
        removeIfExpired = true;
        int nch = decodeDuration(bundleString, idx+2, endx-2, expirationDate);
        if (nch == 0) return null;
        idx += nch;
        endx -= nch;
      }
      else if (prodId.equals("Z7"))
      {
        // Z7 is ignored, so just skip it.
      }
      else if (prodId.equals("Z8"))
      {
        int nch = decodeDuration(bundleString, idx+2, endx-2, expirationDate);
        if (nch == 0) return null;
        idx += nch;
        endx -= nch;
      }
      else if (prodId.equals("Z9"))
      {
        int nch = decode3CharProductIds(bundleString, idx+2, endx-2, v);
        if (nch < 3) return null;
        idx += nch;
        endx -= nch;
      }
      else
      {
        v.addElement(new ProductInfo(this, prodId));
      }
      // Skips the 2-character code itself, after any helper data skipped above.
      idx += 2;
      endx -= 2;
    }
    ProductInfo[] pinfo = new ProductInfo[v.size()];
    v.copyInto(pinfo);
    return pinfo;
  }

  // Decodes a relative expiration time (count and unit) and returns the number
  // of characters consumed from bundleString, or 0 if it is malformed.
  // Mutates expirationDate as the decoded value.
  protected int decodeDuration(String bundleString, int idx, int endx, Date expirationDate)
  {
    if (endx < 2) return 0;

    // Strip the time portion of the date
    Calendar lastValue = Calendar.getInstance();
    lastValue.set(Calendar.HOUR, 0);
    lastValue.set(Calendar.AM_PM, 0);
    lastValue.set(Calendar.HOUR_OF_DAY, 0);
    lastValue.set(Calendar.MINUTE, 0);
    lastValue.set(Calendar.SECOND, 0);
    lastValue.set(Calendar.MILLISECOND, 0);

    // The token is one symbol holding a count from 0 to 31, followed by a unit letter D, W, M or
    // Y. The count is added to the local midnight of the current day, and any other unit rejects
    // the token.
    int value = fromBase32String(bundleString.substring(idx, idx+1));
    long utime = lastValue.getTime().getTime();
    switch (bundleString.charAt(idx+1))
    {
      case 'D':
      {
        utime += (long)value * 1000 * 60 * 60 * 24;
        lastValue.setTime(new Date(utime));
      } break;
      case 'W':
      {
        utime += (long)value * 1000 * 60 * 60 * 24 * 7;
        lastValue.setTime(new Date(utime));
      } break;
      // Months are split into whole years plus a remainder, with a carry. For example, from month
      // index 11 a count of 14 adds 1 year; then 11 + 2 = 13, which is past DECEMBER, so another
      // year carries and the index becomes 1.
      case 'M':
      {
        int year = lastValue.get(Calendar.YEAR);
        int month = lastValue.get(Calendar.MONTH);
        year += (value / 12);
        month += (value % 12);
        // If we've gone 12 or more months into the next year then bump up
        // the year
        if (month > Calendar.DECEMBER)
        {
          year++;
          month -= 12;
        }
        lastValue.set(Calendar.YEAR, year);
        lastValue.set(Calendar.MONTH, month);
      } break;
      case 'Y':
      {
        int year = lastValue.get(Calendar.YEAR);
        year += value;
        lastValue.set(Calendar.YEAR, year);
      } break;
      default: return 0;
    }
    expirationDate.setTime(lastValue.getTime().getTime());
    // Two characters were consumed: the count and the unit.
    return 2;
  }

  /**
   * Reads 3-character product ids until fewer than 3 characters remain or an id begins with ZZ. In
   * that case only the ZZ is counted as consumed, and the third character is left for the caller.
   * After running out, a trailing ZZ is counted when at least 2 characters remain and the whole
   * bundle ends with ZZ. The return value counts characters consumed after the Z9 code.
   */
  protected int decode3CharProductIds(String bundleString, int idx, int endx, Vector v)
  {
    int pos = idx;
    while (endx >= 3)
    {
      String prodId = bundleString.substring(idx, idx+3);
      if (prodId.startsWith("ZZ"))
      {
        return idx + 2 - pos;
      }
      v.addElement(new ProductInfo(this, prodId));
      idx += 3;
      endx -= 3;
    }
    if (endx > 1  &&  bundleString.endsWith("ZZ"))
    {
      idx += 2;
    }
    return idx - pos;
  }

  /**
   * The layout is a 2-character product id, then 2-character channel ids until ZZ or the end of
   * input. Each channel adds a ProductInfo that carries the shared product id. The returned count
   * includes the id, the channels and the terminator.
   */
  protected int decodeStaticChannels(String bundleString, int idx, int endx, Vector v)
  {
    if (endx < 2) return 0;
    int pos = idx;
    String prodId = bundleString.substring(idx, idx+2);
    idx += 2;
    int remain = endx - 2;
    while (remain >= 2)
    {
      String channel = bundleString.substring(idx, idx+2);
      if ("ZZ".equals(channel))
      {
        // Channel list terminator
        return idx + 2 - pos;
      }
      v.addElement(new ProductInfo(this, prodId, channel));
      idx += 2;
      remain -= 2;
    }
    return idx - pos;
  }

  /**
   * Same layout as decodeStaticChannels, except that each channel is followed by its own expiry.
   * For UnlockCode instances that is a 3-symbol absolute date; otherwise it is a 2-character
   * duration. Any bad expiry returns 0 for the whole list.
   */
  protected int decodeDynamicChannels(String bundleString, int idx, int endx, Vector v)
  {
    if (endx < 2) return 0;
    int pos = idx;
    String prodId = bundleString.substring(idx, idx+2);
    idx += 2;
    int remain = endx - 2;
    while (remain >= 2)
    {
      String channel = bundleString.substring(idx, idx+2);
      // A fresh Date for each channel, which the date or duration helper fills in.
      Date d = new java.util.Date();
      if ("ZZ".equals(channel))
      {
        // Channel list terminator
        return idx + 2 - pos;
      }
      int consumed = 0;
      if (this instanceof UnlockCode) consumed = decodeDate(bundleString, idx+2, remain-2, d);
      else consumed = decodeDuration(bundleString, idx+2, remain-2, d);

      if (consumed == 0) return 0;
      v.addElement(new ProductInfo(this, prodId, channel, d));
      // Skips the channel id and its expiry data.
      idx += consumed + 2;
      remain = remain - consumed - 2;
    }
    return idx - pos;
  }

  /**
   * Reads 15 bits from 3 symbols and splits them by the SHIFT and MASK layout. For example, 2594 =
   * 5*512 + 1*32 + 2 gives year field 5, month index 1 and day 2. Out-of-range fields return 0;
   * the day is only checked to lie between 1 and 31.
   */
  protected int decodeDate(String bundleString, int idx, int endx, Date d)
  {
    if (endx < 3) return 0;
    int encDate = fromBase32String(bundleString.substring(idx, idx+3));
    int year = (encDate >> YEAR_SHIFT) & YEAR_MASK;
    int month = (encDate >> MONTH_SHIFT) & MONTH_MASK;
    int day = (encDate >> DAY_SHIFT) & DAY_MASK;
    if (year >= 0 && year <= 38 && month >= 0 && month <= 11 && day >= 1 && day <= 31)
    {
      Date expDate = makeDate(year+2000, month, day);
      d.setTime(expDate.getTime());
    }
    else return 0;

    return 3;
  }

  /**
   * Returns local midnight of the given day; month is 0-based, as Calendar expects.
   */
  protected Date makeDate(int year, int month, int day)
  {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.YEAR, year);
    c.set(Calendar.MONTH, month);
    c.set(Calendar.DAY_OF_MONTH, day);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.HOUR, 0);
    c.set(Calendar.AM_PM, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTime();
  }
}
