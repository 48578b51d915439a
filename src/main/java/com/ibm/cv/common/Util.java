package com.ibm.cv.common;

import com.ibm.tklm.log4jfacade.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Properties;

/**
 * A utility class of static methods
 */
public class Util {

	public static final String Util_java_sourceCodeID = "2 66 " +
    	"1.2 CVBASE/ws/code/CVCommon/src/com/ibm/cv/common/" +
    	"Util.java, cv.common, cvx.cv, 201208210938 8/3/10 03:43:21";
	
	private static final String HEX = "0123456789ABCDEF";
	
    private static Logger logger = Logger.getLogger( Util.class.getName() );
	
	/**
	 * null and empty is the same thing
	 */
	public static boolean isEmpty(String txt) {
		return txt == null || "".equals(txt);
	}

    /**
    * Load the properties from the given file name
    * @param aFilename the name of the property file to load
    */
    public static void loadProperties(Properties properties, String aFilename) {


            try {
              File file = new File(aFilename);

              String filePath = file.getCanonicalPath();

              logger.debug("filePath: " + filePath);
              logger.debug("isAbsolute: " + file.isAbsolute());

              // Absolute names keep the canonical path; relative names are joined to user.dir as
              // given.
              if(!file.isAbsolute()){
                    filePath = System.getProperties().getProperty("user.dir") + File.separator + aFilename;
              }

              try (FileInputStream in = new FileInputStream(filePath)) {
                    properties.load(in);
              }
              logger.debug("Loading properties from file: " + filePath);

            } catch (Exception e) {
            	// Any failure, including a null name, is only logged, and the caller keeps
            	// whatever was in properties.
            	logger.error("Unable to load properties", e);
            }
    }
	/** 
	 * @param hexString A string of hex digits like FF01BC
	 * @return A byte[] of bytes determined from the hex digits
	 */
	public static byte[] hexStringToByteArray(String hexString) {
		byte[] byteArray = null;
		
		// null gives an empty array, not null.
		if ( hexString != null ) {
			// Two hex digits per byte, so odd lengths are rejected, as is any character that is no
			// hex digit. Either case is read: "FF01" and "ff01" give {-1, 1}.
			if(hexString.length()%2 != 0) throw new IllegalArgumentException();
			
			byteArray = new byte[hexString.length()/2];
			int hexStringPosition=0;
			int byteArrayPosition=0;
			
			while (hexStringPosition < hexString.length()) {
			 // Get the high order 4 bits, and shift them to the left.
				int highOrder = HEX.indexOf(Character.toUpperCase(hexString.charAt(hexStringPosition))) << 4;
			 // Get the low order 4 bits, and OR them into the high order.
				int lowOrder = HEX.indexOf(Character.toUpperCase(hexString.charAt(hexStringPosition+1)));
				if (highOrder < 0 || lowOrder < 0) throw new IllegalArgumentException();
				int finalByte = highOrder | lowOrder;
			 // If we have a negative byte, just put it into bytearray
				byteArray[byteArrayPosition] = (byte) finalByte;
				hexStringPosition+=2;
				byteArrayPosition++;
			}
		} else {
			// return an empty array...
			byteArray = new byte[0];
		}

		return byteArray;
	}
	
	
	/**
	 * @param b encoded bytes
	 * @return a hexString equivalent to the byte array
	 */
	public static String byteArrayToHexString(byte[] b) 
	{
		return byteArrayToHexString(b, 0, b.length);
	}
	
	/** 
	 * @param b encoded bytes
	 * @return a hexString equivalent to the byte array, except modified by start position, and max len
	 */
	public static String byteArrayToHexString(byte[] b, int offset, int len) {
		if ( b == null ) {
			return null;
		}
		// Construct the return variable
		StringBuffer buff = new StringBuffer();
		
		// valdiate values
		int maxLen = b.length-offset ;
		// len is clipped to stay inside b. With length 4, offset 1 and len 10, bytes 1 to 3 are
		// converted.
		if (len > maxLen) {
			len = maxLen;
		}

		// Convert to string
		for (int i=offset; i<offset+len; i++) {
		    // Masking maps negative bytes to 0..255, so -1 becomes "FF".
		    int j = b[i] & 0xff;
		    char first  = HEX.charAt(j/16);
		    char second = HEX.charAt(j%16);
		    buff.append( first );
		    buff.append( second );
		} 

		return buff.toString();
	}



	/**
	 * Copies f to f.bak; any I/O failure ends the JVM with exit code 1.
	 */
	public static void backUpFile( String f ) {
	    
		File bf = new File( f+".bak");
		
		try {
				FileInputStream originalFileIS = new FileInputStream(f);
				FileOutputStream backupFileOS  = new FileOutputStream( bf );

				int originalFileLength = originalFileIS.available();
				
				byte[] temp_buffer = new byte[originalFileLength];
				originalFileIS.read(temp_buffer, 0, originalFileLength);
				
				backupFileOS.write( temp_buffer, 0, temp_buffer.length);
				
				originalFileIS.close();
				backupFileOS.close();
			} catch (FileNotFoundException e) {
				System.out.println("ERROR:  File not found");
				e.printStackTrace();
				System.exit(1);
			} catch (IOException eio) {
				System.out.println("File i/o error");
				eio.printStackTrace();
				System.exit(1);
			}
			
			if ( ! bf.exists() ) {
				System.out.println("ERROR:  cannot create backup file == " +bf.toString());
				System.exit(1);
			}
	}

	/**
	 * This encoder breaks lines every 76 characters; base64Decode accepts that form.
	 */
	public final static String base64Encode(byte[] b) {            
        return Base64.getMimeEncoder().encodeToString(b);
    }

	public final static byte[] base64Decode(String s) throws IOException {
        return Base64.getMimeDecoder().decode(s);
	}
	
}
