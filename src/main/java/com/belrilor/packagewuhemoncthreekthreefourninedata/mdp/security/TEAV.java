package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security;

/**
 * XTEA, the extended Tiny Encryption Algorithm: 64-bit blocks, a 128-bit key, 32 cycles, words
 * big-endian. The data keeps its length: whole 8-byte blocks are enciphered and a shorter tail is
 * left as it is. TEAVInputStream deciphers what encode writes.
 */
public class TEAV
{
  private static final int DELTA = 0x9E3779B9;
  private static final int CYCLES = 32;

  private final int[] key = new int[4];

  public TEAV(byte[] key)
  {
    for (int i = 0; i < 4; i++)
    {
      this.key[i] = getInt(key, i * 4);
    }
  }

  public byte[] encode(byte[] data)
  {
    byte[] out = data.clone();
    for (int i = 0; i + 8 <= out.length; i += 8)
    {
      int v0 = getInt(out, i);
      int v1 = getInt(out, i + 4);
      int sum = 0;
      for (int n = 0; n < CYCLES; n++)
      {
        v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
        sum += DELTA;
        v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
      }
      putInt(out, i, v0);
      putInt(out, i + 4, v1);
    }
    return out;
  }

  /** Deciphers one 8-byte block in place. */
  void decodeBlock(byte[] block, int offset)
  {
    int v0 = getInt(block, offset);
    int v1 = getInt(block, offset + 4);
    int sum = DELTA * CYCLES;
    for (int n = 0; n < CYCLES; n++)
    {
      v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
      sum -= DELTA;
      v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
    }
    putInt(block, offset, v0);
    putInt(block, offset + 4, v1);
  }

  private static int getInt(byte[] b, int i)
  {
    return ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
  }

  private static void putInt(byte[] b, int i, int v)
  {
    b[i] = (byte) (v >>> 24);
    b[i + 1] = (byte) (v >>> 16);
    b[i + 2] = (byte) (v >>> 8);
    b[i + 3] = (byte) v;
  }
}
