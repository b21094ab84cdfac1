/*
 * Builds and parses serial numbers whose plain form is a 4-symbol checksum, the reseller, a
 * 6-symbol unique number and the bundle, scrambled with Scramble.encode. The first two
 * constructors build from parts, taking the unique number either as given or from a static
 * counter. The string constructor decodes a serial, splits it at fixed offsets, and rejects it if
 * the checksum or the bundle does not verify. setUniqueNumber must be called before the
 * two-argument constructor is used.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security;

public class SerialNumber extends Scramble
{
  /**
   * Counter shared by all instances. The two-argument constructor refuses to run until
   * setUniqueNumber has set a starting value.
   */
  private static boolean initialized = false;
  private static int uniqueNumber;
  private int unique;
  private String encodedString;
  private String checksumString;
  private String resellerString;
  private String uniqueString;
  private String bundleString;

  public static void setUniqueNumber(int i)
  {
    uniqueNumber = i;
    initialized = true;
  }

  public static int getUniqueNumber()
  {
    // Returns the current value and advances it, so each call hands out the next number.
    return uniqueNumber++;
  }

  /**
   * The checksum covers everything after it, and only its low 20 bits are kept. Parsing reads the
   * reseller as exactly 2 characters, so other lengths do not split back correctly.
   */
  public SerialNumber(String reseller, int unique, String bundle) throws IllegalEncodingException
  {
    // Convert to upper case
    resellerString = reseller.toUpperCase();
    uniqueString = toBase32String(unique, 6);
    bundleString = bundle.toUpperCase();
    this.unique = unique;
    String s = resellerString + uniqueString + bundleString;
    int checksum = checksum(s.getBytes());
    checksumString = toBase32String(checksum, 4);
    encodedString = encode(checksumString + resellerString + uniqueString + bundleString);
  }

  public SerialNumber(String reseller, String bundle) throws IllegalEncodingException
  {
    if (!initialized) throw new IllegalEncodingException("Unique number has not been initialized");
    resellerString = reseller.toUpperCase();
    unique = getUniqueNumber();
    uniqueString = toBase32String(unique, 6);
    bundleString = bundle.toUpperCase();
    String s = resellerString + uniqueString + bundleString;
    int checksum = checksum(s.getBytes());
    checksumString = toBase32String(checksum, 4);
    encodedString = encode(checksumString + resellerString + uniqueString + bundleString);
  }

  /**
   * Reverses the constructors: decode, split at fixed offsets, then recompute and compare the
   * checksum and parse the bundle. At least 14 characters are required: 4 + 2 + 6 plus one
   * 2-character bundle token.
   */
  public SerialNumber(String sn) throws IllegalEncodingException
  {
    String dsn = decode(sn);
    int l = dsn.length();
    if (l < 14) throw new IllegalEncodingException("Incorrect length");
    // The stored form is the normalized input, not a re-encoding of the parts.
    encodedString = normalize(sn);
    // Padded encoding can add one zero symbol ('4') at the end. For example, 15 plain symbols are
    // 75 bits, which pack to 10 bytes and unpack to 16 symbols, and decode returns all 16. An odd
    // length means that extra symbol is present, so it must be '4' and is cut off.
    if (l % 2 == 1)
    {
      if (dsn.charAt(l-1) != '4') throw new IllegalEncodingException("Illegal encoding");
      dsn = dsn.substring(0, l-1);
    }
    checksumString = dsn.substring(0,4);
    resellerString = dsn.substring(4,6);
    uniqueString = dsn.substring(6,12);
    bundleString = dsn.substring(12);
    unique = fromBase32String(uniqueString);
    String s = resellerString + uniqueString + bundleString;
    int checksum = checksum(s.getBytes());
    if (!checksumString.equals(toBase32String(checksum,4))) throw new IllegalEncodingException("Incorrect checksum");
    // Parsing the bundle here also writes removeIfExpired and expirationDate as side effects.
    if (decodeBundleString(bundleString) == null) throw new IllegalEncodingException("Incorrect bundle");
  }

  public String getBundleString()
  {
    return bundleString;
  }

  public ProductInfo[] decodeBundleString()
  {
    return decodeBundleString(bundleString);
  }

  /**
   * With exactly one product, the answer comes from that product. Otherwise it is true when any
   * product has the creator id "K2GF".
   */
  public boolean isDynamicChannel()
  {
    ProductInfo[] pi = decodeBundleString();
    if (pi.length != 1)
    {
      for (int i = 0;  i < pi.length;  i++)
      {
        if ("K2GF".equals(pi[i].getCreatorId())) return true;
      }
      return false;
    }
    else return pi[0].isChannelExpiration();
  }

  public String getEncodedString()
  {
    return encodedString;
  }

  public String toString()
  {
     // Shows groups of 6 with '-' between them and at most two dashes, so 16 symbols appear as
     // 6-6-4.
     return space(encodedString, '-', 6, 2);
  }

  String getDecodedString()
  {
    String s = checksumString + resellerString + uniqueString + bundleString;
    return s;
  }
}
