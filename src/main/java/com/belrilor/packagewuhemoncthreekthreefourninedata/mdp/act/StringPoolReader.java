/*
 * A forward-moving cursor over a string pool that starts stringPoolOffset bytes into a file of the
 * title. offset counts bytes from the start of the pool, or is -1 when no stream is open. A read
 * at or after offset skips ahead. An earlier offset reopens the file through reset. Failures close
 * the stream and return null.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;

final class StringPoolReader {

	private ActTitle title;
	private String documentId;
	private String fileName;
	private int stringPoolOffset;

	private ActDataInputStream is = null;
	/**
	 * Position within the pool after the last read; -1 forces a reopen on the next read.
	 */
	int offset = -1;
	
	StringPoolReader(ActTitle title, String documentId, String fileName, int stringPoolOffset) 
	{
		this.title = title;
		this.documentId = documentId;
		this.fileName = fileName;
		this.stringPoolOffset = stringPoolOffset;
	}

	void reset() 
	{
		close();
		
		try {
			is = title.openDataInputStream(documentId, fileName);
			is.skip(stringPoolOffset);
			offset = 0;
		} 
		catch(Exception e) {
			close();
		}
	}
	
	void close() 
	{
		DataSource.close(is);
		offset = -1;
	}
	
	String readString(int offset) 
	{
		String s = null;

		// Offsets before the current position cannot be reached by skipping, so the file is
		// reopened from the pool start.
		if (this.offset == -1 || offset < this.offset) {
			reset();
		}
		
		try {
			is.skip(offset - this.offset);
			s = is.readZeroTerminatedString();
			// Moves offset past the string and its zero terminator.
			this.offset = offset + s.length() + 1;
		}
		catch(Exception e) {
			close();
		}
		
		return s;
	}
	
	String readString(int offset, int size) 
	{
		if (this.offset == -1 || offset < this.offset) {
			reset();
		}
		
		String s = null;
		
		try {
			is.skip(offset - this.offset);
			this.offset = offset + size + 1;
			s = is.readWinCEString(size + 1);
		}
		catch(Exception e) {
			close();
		}
		
		return s;
	}
	
	
	byte[] readStringBytes(int offset, int size) {

		if (this.offset == -1 || offset < this.offset) {
			reset();
		}
		
		byte[] s = null;
		
		try {
			is.skip(offset - this.offset);
			this.offset = offset + size + 1;
			s = is.readWinCEStringBytes(size + 1);
		}
		catch(Exception e) {
			close();
		}
		
		return s;
	}
}
