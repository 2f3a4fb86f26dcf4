package com.dranobex.paclink.util;

/** 
	Function to convert native ordering for byte to string into a specified encoding.
*/
public class EncodingUtil {

	/** 
 		Convert a byte array to a specified encoding string.
 	*/
	public static String getString(byte[] buffer, int offset, int length, String encoding) {
		String resultString = "";
		
		// Null buffer or missing encoding gives "" rather than throwing.
		if ((buffer == null) || (encoding == null) || (encoding.length() == 0)) {
			return resultString;
		}
		
		try {
			resultString = new String(buffer, offset, length, encoding);
		} catch (Exception e) {
			// Covers an unknown encoding with the default charset; a bad offset or length throws
			// again here.
			resultString = new String(buffer, offset, length);
		}
		
		return resultString;
	}
	
	/** 
 		Convert a string to byte array based on the specified encoding string.
 	*/
	public static byte[] getBytes(String inString, String encoding) {
		byte[] resultArray;
		
		if ((inString == null) || (encoding == null) || (encoding.length() == 0)) {
			// Null string or missing encoding gives an empty array.
			resultArray = new byte[0];
		} else {
			try {
				resultArray = inString.getBytes(encoding);
			} catch (Exception e) {
				resultArray = inString.getBytes();
			}
		}
		
		return resultArray;
	}
}
