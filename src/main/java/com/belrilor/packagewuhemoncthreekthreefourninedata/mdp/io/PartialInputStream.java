package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Use this class to return a subset of an input stream. It is especially useful
 * when 'embedding' streams in order to avoid unnecessary copies.
 * 
 */
public final class PartialInputStream extends InputStream {

	/**
	 * Limit and position are counted in bytes from where the underlying stream stood at
	 * construction, not from its start.
	 */
	private long end;
	private InputStream is;
	private long streampos;
	/**
	 * When true, close() only advances the shared stream past this section and leaves it open.
	 */
	private boolean skipInsteadOfClose;

	/**
	 * Creates a new partial input stream.
	 * 
	 * @param is
	 *            The original input stream.
	 * @param len
	 *            The length of the partial stream.
	 */
	public PartialInputStream(InputStream is, long len) {
		initialize(is, len, false);
	}

	/**
	 * Creates a new partial input stream.
	 * 
	 * @param skipInsteadOfClose
	 *            If true, then close() will not close the underlying stream.
	 *            Instead it will skip any remaining unread data.
	 */
	public PartialInputStream(InputStream is, long len, boolean skipInsteadOfClose) {
		initialize(is, len, skipInsteadOfClose);
	}

	private void initialize(InputStream is, long len, boolean skipInsteadOfClose) {
		this.is = is;
		end = len;
		this.skipInsteadOfClose = skipInsteadOfClose;
		streampos = 0;
	}

	/**
	 * Reports only the bytes left in this section, capped at Integer.MAX_VALUE so the cast cannot
	 * overflow; the underlying stream is not asked.
	 */
	public int available() {
		long amount = end - streampos;
		if (amount > Integer.MAX_VALUE) {
			amount = Integer.MAX_VALUE;
		}
		return (int) amount;
	}

	public int read() throws IOException {
		int result = -1;
		if (streampos == end) {
			result = -1;
		} else {
			// Locking on the shared stream keeps the position update and the read together when
			// several partial streams wrap it.
			synchronized (is) {
				streampos++;
				result = is.read();
			}
		}
		return result;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len > end - streampos) {
			len = (int) (end - streampos);
			// -1 is returned only when the request is clamped to zero remaining bytes; a
			// zero-length request with data left is passed through.
			if (len == 0)
				return -1;
		}
		int count;
		synchronized (is) {
			count = is.read(b, off, len);
			// A -1 from the underlying stream leaves the position unchanged.
			if (count > 0) {
				streampos += count;
			}
		}
		return count;
	}

	public long skip(long amount) throws IOException {
		if (amount < 0) {
			throw new IllegalArgumentException();
		}
		// Clamp so skipping never moves past the end of this section.
		if (amount > end - streampos) {
			amount = end - streampos;
		}
		long skipped = is.skip(amount);
		streampos += skipped;
		return skipped;
	}

	public void close() throws IOException {
		if (skipInsteadOfClose) {
			skip(end - streampos);
		} else {
			is.close();
		}
	}
}
