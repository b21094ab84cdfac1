package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security;

/**
 * A code that unlocks the products of its bundle on one device. Decoded it reads: checksum (4),
 * reseller (2), unique number (6), expiration date (3, see Scramble.decodeDate), bundle. The
 * checksum covers the device id ("A" and nine characters) and everything after the checksum, so
 * a code is accepted only on the device it was issued for. A malformed code is kept but is not
 * valid; null gives an empty instance whose only use is the pack5/unpack5 methods.
 */
public class UnlockCode extends Scramble
{
  private String encodedString;
  private String checksumString;
  private String bodyString;
  private String bundleString;
  private boolean valid;

  public UnlockCode(String code)
  {
    if (code == null) return;
    encodedString = normalize(code);
    try
    {
      String dsn = decode(code);
      int l = dsn == null ? 0 : dsn.length();
      if (l % 2 == 0  &&  l > 0)
      {
        // An odd length was padded with one zero character when packed
        if (dsn.charAt(l-1) != '4') return;
        dsn = dsn.substring(0, --l);
      }
      if (l < 17) return;
      checksumString = dsn.substring(0, 4);
      bodyString = dsn.substring(4);
      if (decodeDate(dsn, 12, 3, expirationDate) == 0) return;
      bundleString = dsn.substring(15);
      valid = decodeBundleString() != null;
    }
    catch (Exception e)
    {
      valid = false;
    }
  }

  /** True when the code is well formed and its bundle decodes. */
  public boolean isValid()
  {
    return valid;
  }

  /** True when the code is valid and was issued for this device. */
  public boolean isChecksumValid(String deviceId)
  {
    if (!valid || deviceId == null) return false;
    String s = deviceId.toUpperCase() + bodyString;
    return checksumString.equals(toBase32String(checksum(s.getBytes()), 4));
  }

  public ProductInfo[] decodeBundleString()
  {
    return bundleString == null ? null : decodeBundleString(bundleString);
  }

  /** See ProductInfo.isLocked: applies to the code's own expiration date. */
  public boolean isLocked(java.util.Date releaseDate)
  {
    return new ProductInfo(this, null).isLocked(releaseDate);
  }

  public boolean isSubscriptionExpired()
  {
    return new ProductInfo(this, null).isSubscriptionExpired();
  }

  public boolean isPremiumSubscription()
  {
    return removeIfExpired;
  }

  public boolean isStandardSubscription()
  {
    return !removeIfExpired;
  }

  public String getNormalizedString()
  {
    return encodedString;
  }

  /** The normalized code in groups of five, which reads back as the same code. */
  public String toString()
  {
    return encodedString == null ? null : space(encodedString, '-', 5, 0);
  }
}
