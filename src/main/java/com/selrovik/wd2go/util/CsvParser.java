package com.selrovik.wd2go.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

/**
 * CSV parser, splits each line by the given separator.
 */
public class CsvParser {

    final private BufferedReader reader;
    
    final private String split;

    private static final String TAG = Log.getTag(CsvParser.class);
    
    public CsvParser(InputStream is, boolean isCompressed, String split) throws IOException {
        InputStream ins = (isCompressed) ? new GZIPInputStream(is)   : null;
        ins = (isCompressed) ?  ins : is;
        
        reader = new BufferedReader(new InputStreamReader(ins));
        this.split = split;
    }
    
    public CsvParser(String str, String split) throws IOException {
        reader = new BufferedReader(new StringReader(str));
        this.split = split;
    }
    
    /**
     * @return the fields of the next line split by the separator, or null at the end.
     * @throws IOException
     */
    public String[] readLine() throws IOException {
        String line = reader.readLine();
        if (line == null)
        	return null;
        return line.split(split);
    }
    
    /**
     * Close the input stream.
     * You must call this function at last to release resource.
     */
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }    
    
}
