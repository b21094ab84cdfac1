/*
 * Inflating stream over compressed data. The nowrap constructor passes its flag to Inflater, and
 * true reads raw deflate data without a zlib header or checksum.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl;

import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZLibInputStreamImpl extends InflaterInputStream
{
    public ZLibInputStreamImpl(InputStream in)
    {
        super(in);
    }


    public ZLibInputStreamImpl(InputStream in, boolean nowrap)
    {
        super(in, new Inflater(nowrap));
    }
}
