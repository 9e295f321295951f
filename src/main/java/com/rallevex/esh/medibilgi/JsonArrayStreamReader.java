package com.rallevex.esh.medibilgi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Reads a whole stream as UTF-8 text and parses it as one JSON value. The stream is never closed
 * here.
 */
public final class JsonArrayStreamReader
{
    private InputStream stream;

    public JsonArrayStreamReader(InputStream src)
    {
    	stream = src;
    } 

    /**
     * Returns null when reading fails and throws when no stream was given.
     */
    private String readStream()
    {
    	if (stream == null) {
    		throw new NullPointerException();
    	}
    	
    	try {
	    	final String UTF8 = "UTF-8";
	    	final int BUFFER_SIZE = 1024;
	    	final char[] buffer = new char[BUFFER_SIZE];
	    	final Writer out = new StringWriter();
			final Reader in = new BufferedReader(
										new InputStreamReader(stream, UTF8));
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString();
    	}
    	catch (UnsupportedEncodingException e) {
    		// falls through to return null
    	}
    	catch (IOException e) {
    		// cannot read stream; falls through to return null
    	}
    	
    	return null;
    }
    
    /**
     * Returns null when reading fails or parsing throws JSONException. The top-level value is cast
     * to JSONArray.
     */
    public final JSONArray getParsedArray() 
    {
    	final String text = readStream();
    	if (text == null) {
    		return null;
    	}
    	final JSONTokener tokener = new JSONTokener(text);
    	
		try {
			return (JSONArray) tokener.nextValue();
		}
		catch (JSONException e) {
			// cannot parse into JSONArray
		}
		
		return null;
    }
}
