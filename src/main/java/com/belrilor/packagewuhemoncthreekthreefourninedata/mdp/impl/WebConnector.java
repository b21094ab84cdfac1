package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class WebConnector
{
	/**
	 * Options word: the low two bits hold GET (1) or POST (2); flags such as USE_CHUNKING (0x1000)
	 * and INCLUDE_USB (0x2000) sit at bit 12 and above, so they never overlap the type.
	 */
	private static int TYPE_MASK = 0x00000003;
    private static int OPTION_MASK = 0xfffff000;

	public static final int GET = 1;
    public static final int POST = 2;

	public static final int USE_CHUNKING = 0x00001000;
	public static final int INCLUDE_USB = 0x00002000;

	/**
	 * Do a POST returning the InputStream for use
	 * in reading the response
	 */
	public static InputStream post(String url, byte[] content) throws java.io.IOException {
		return open(POST | USE_CHUNKING | INCLUDE_USB, url, content, null);
	}

	/**
	 * Same as post but sends Content-Type text/xml.
	 */
	public static InputStream postXml(String url, byte[] content) throws java.io.IOException {
		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "text/xml");
		return open(POST | USE_CHUNKING | INCLUDE_USB, url, content,headers );
	}
	/**
	 * Do a POST with headers returning the InputStream for use
	 * in reading the response
	 * Key of hash table is the header name, and value of hash table 
	 * is the header value
	 */
	public static InputStream post(String url, byte[] content, Hashtable headers) 
											throws java.io.IOException {
		return open(POST | USE_CHUNKING | INCLUDE_USB, url, content,headers );
	}
	/**
	 * Do a GET returning the InputStream for use
	 * in reading the response
	 */
	public static InputStream get(String url) throws java.io.IOException {
		return open(GET | USE_CHUNKING | INCLUDE_USB, url, null, null);
	}

	/**
	 * Do a GET with headers returning the InputStream for use
	 * in reading the response
	 * Key of hash table is the header name, and value of hash table 
	 * is the header value
	 */
	public static InputStream get(String url, Hashtable headers) throws java.io.IOException {
		return open(GET | USE_CHUNKING | INCLUDE_USB, url, null, headers);
	}

	   /** Open an HTTP connection.  This should not be used directly, but rather
	    *  through GET/POST convenience routines.
	    */
	public static InputStream open(int options, String url, byte[] content, 
							Hashtable headers) 
						throws java.io.IOException {
		// Any exception, including a bad URL, a failed connection or an error response, is printed
		// and passed on to the caller.
		InputStream ret = null;
		OutputStream os = null;
		try {
		  URL u = new URL(url);
		  HttpURLConnection uc = (HttpURLConnection) u.openConnection();
		  if(headers != null) {
		  	// Header keys and values must be Strings; anything else throws ClassCastException.
		  	Enumeration headersKeysEnumeration = headers.keys();
            while(headersKeysEnumeration.hasMoreElements()){
              String key = (String)headersKeysEnumeration.nextElement();
              uc.setRequestProperty(key, (String)headers.get(key));
		  	}
		  }

			if (uc != null) {
				// Only the type bits pick the branch; a type that is neither GET nor POST still
				// reads the response.
				switch(TYPE_MASK & options) {
					case POST:
                       // The method is never set explicitly; HttpURLConnection only switches to
                       // POST once output is enabled and written, so a POST with null content goes
                       // out as GET.
                       if(content != null){
							uc.setDoOutput(true);
							os = uc.getOutputStream();
							os.write(content);
							os.close();
							// Cleared after closing so the catch block does not close the stream a
							// second time.
							os = null;
						}
						break;
					case GET:
						break;
				}

				// The caller owns the returned stream and must close it.
				ret = uc.getInputStream();
			}
		} catch (Exception e) {
			System.out.println(e);
			if (os != null) try {
				os.close();
			} catch (Exception f) {}
			throw e;
		}    
		return ret;
	}


}
