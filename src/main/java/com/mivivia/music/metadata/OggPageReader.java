package com.mivivia.music.metadata;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Page reader for Ogg container.
 */
public final class OggPageReader {
	
	/** Java input stream */
    protected BufferedInputStream stream;
    
    /** Data of current page */
    private byte[] pageData;
    
    /** Cursor of current page */
    private int pagePos;
    
    /** Length of current page */
    private int pageLength;
    
    /** If reach end of stream */
    private boolean endOfStream;


    /**
     * Constructor.
     * @param file  Input file
     * @throws FileNotFoundException 
     */
    public OggPageReader(File file)
    	throws FileNotFoundException
    {
    	this.stream = null;
    	this.pageData = null;
    	this.pagePos = 0;
    	this.pageLength = 0;

    	stream = new BufferedInputStream(new FileInputStream(file));
    	endOfStream = false;
    }


    /**
     * Read bytes.
     * @param buf  Buffer to receive data
     * @param len  Bytes to read
     * @return     Bytes actually read
     */
    public final int readBytes(byte[] buf, int len)
    	throws IOException
    {
        int n = 0;
        for (n = 0; n < len; n++) {
            int b = readByte();
            if (!endOfStream) {
                buf[n] = (byte)b;
            } else {
                break;
            }
        }
        return n;
    }


    /**
     * Read next byte from stream.
     * @return     Next byte, -1 if reach end of stream
     */
    public final int readByte()
    	throws IOException
    {
    	if (pagePos < pageLength) {
    		return pageData[pagePos++] & 0xFF;
    	}
    	
    	pageData = null;
    	pagePos = 0;
    	pageLength = 0;
    	
    	boolean foundPage = false;
		// search page begin marker
		byte[] marker = new byte[4];
		int n = stream.read(marker, 0, 4);
		if (n >= 0) {
			int scannedBytes = 0;
			foundPage = true;
			while (marker[0] != 'O' || marker[1] != 'g' || marker[2] != 'g' || marker[3] != 'S') {
				int b = stream.read();
				scannedBytes++;
				if (b < 0 || scannedBytes > 4096) {
					foundPage = false;
					break;
				} else {
					// shift bytes
					int i = 1;
					while (i < 4) {
						marker[i - 1] = marker[i];
						i++;
					}
					marker[3] = (byte)b;
				}
			}
		}

    	if (foundPage) {
    		// skip fixed header (byte by byte: skip may stop at the end of the stream's buffer)
    		for (int i = 0; i < 22; i++) {
    			stream.read();
    		}
    		// read page segment count
    		int segCount = stream.read();
    		if (segCount > 0) {
    			// read segment table
    			int size = 0;
    			for (int i = 0; i < segCount; i++) {
    				size += stream.read();
    			}
    			
    			if (size > 0) {
    				// read page data
    				pageData = new byte[size];
    				pageLength = stream.read(pageData, 0, size);
    			}
    		}
    	}
		if (pagePos >= pageLength) {
	    	endOfStream = true;
	    	return -1;
		}
    	return pageData[pagePos++] & 0xFF;
    }
    

    /**
     * Close stream.
     */
    public final void close()
    {
        try {
        	stream.close();
        } catch (Exception ex) {}
    }
    

    /**
     * Read 32-bit unsigned number.
     */
    public final long readUint32()
    	throws IOException
    {
    	byte[] bytes = new byte[4];
    	readBytes(bytes, 4);
        long number = 0;
        
        for (int i = 3; i >= 0; i--) {
            number = number * 256 + (0xFF & bytes[i]);
        }
        
        return number;
    }
    

    /**
	 * Skip bytes.
	 * @param n  Bytes to skip
	 */
	public final void skipBytes(int n)
		throws IOException
	{
		stream.skip(n);
	}
	
}
