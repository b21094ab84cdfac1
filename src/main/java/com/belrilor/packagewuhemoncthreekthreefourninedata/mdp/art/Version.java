/*
 * Parses a dotted version string into major, minor and patch integers, each defaulting to zero,
 * and compares versions part by part. Parse errors are swallowed, so parts read before the error
 * are kept, and isValid reports whether any part is nonzero.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

/** 
 * Parses and compares dotted version strings of the form major.minor.patch.
 */
public final class Version
{
  private int major = 0;
  private int minor = 0;
  private int patch = 0;

  public Version(String verString)
  {
    if (verString != null)
    {
      try
      {
        parse(verString);
      }
      catch (Exception ex)
      {
      }
    }
  }

  private void parse(String verString)
  {
    int dot1 = verString.indexOf('.');
    // A leading dot fails this test, so ".5" goes to parseInt whole, throws, and leaves all parts
    // zero.
    if (dot1 > 0)
    {
      major = Integer.parseInt(verString.substring(0, dot1));
      int dot2 = verString.indexOf('.', dot1 + 1);
      if (dot2 > 0)
      {
        minor = Integer.parseInt(verString.substring(dot1 + 1, dot2));
        int dot3 = verString.indexOf('.', dot2 + 1);
        if (dot3 > 0)
        {
          patch = Integer.parseInt(verString.substring(dot2 + 1, dot3));
        }
        else
        {
          patch = Integer.parseInt(verString.substring(dot2 + 1));
        }
      }
      else
      {
        minor = Integer.parseInt(verString.substring(dot1 + 1));
      }
    }
    else
    {
      major = Integer.parseInt(verString);
    }
  }

  public boolean isValid()
  {
    return (major > 0 || minor > 0 || patch > 0);
  }

  public int getMajorPart() { return major;}
  public int getMinorPart() { return minor;}
  public int getPatchPart() { return patch;}

  public boolean equals(Object o)
  {
    Version v;
    // Other objects are parsed from their toString, so "1.2" equals 1.2.0.
    if (o instanceof Version)
      v = (Version)o;
    else
      v = new Version(o.toString());

    return (v.major == this.major && v.minor == this.minor && v.patch == this.patch);
  }

  public String toString()
  {
    return major + "." + minor + "." + patch;
  }

  public boolean greaterThan(Version v)
  {

    // Null counts as smaller; 1.3.0 beats 1.2.9 because minor 3 exceeds 2.
    return (v == null || this.major > v.major || (this.major == v.major && this.minor > v.minor)
        || (this.major == v.major && this.minor == v.minor && this.patch > v.patch));
  }
}
