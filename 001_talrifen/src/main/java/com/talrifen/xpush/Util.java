package com.talrifen.xpush;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.Arrays;

/**
 * Static helpers for hex and text dumps, blocking stream copies, and conversion between message
 * type codes and action strings. The size field is the only instance state.
 */
public class Util {
	
	private int size;
	
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public static String byteToHex(final byte[] ba, int length) {	
		return byteArrayToHex(ba, length);
	}
	public static void byteToHex_pI(final byte[] ba, int length) {
	        System.out.println(byteArrayToHex(ba, length));
	    }

	/**
	 * Both dumps are concatenated and printed on one line, with no separator between them.
	 */
	public static void byteToHex_pI(byte[] ba, int length, byte[] ba1, int length1) {
		System.out.println(byteArrayToHex(ba, length)+byteArrayToHex(ba1, length1));
	}
	
	/**
	 * Prints the hex dump and then the text of the same bytes, decoded with the platform default
	 * charset.
	 */
	public static void byteToHexString_pI(final byte[] ba, int length) {
		System.out.println(byteArrayToHex(ba, length));
		System.out.println(bytetoString(ba, 0, length));
	}
	
	public static void byteToString_pI(final byte[] echo, int len) {		
		System.out.println(bytetoString(echo, 0, len));
	}
	
	public static void byteToString_pI(final byte[] echo, int len, byte[] echo1, int len1) {		
		System.out.println(bytetoString(echo, 0, len)+bytetoString(echo1, 0, len1));
	}
	
	public static void print(String str) {
	    System.out.println(str);
	}
	
	/**
	 * A null stream is ignored. An IOException is printed and swallowed, so this can run in
	 * cleanup code without its own try/catch.
	 */
	public static void quiteDispose(InputStream stream){
        try {
        	if(null != stream){
        		stream.close();
        	}
        }catch(IOException e) {
            e.printStackTrace();
        }
    }
	
    public static void quiteDispose(OutputStream stream){
        try {
        	if(null != stream){
        		stream.close();
        	}
        }catch(IOException e) {
            e.printStackTrace();
        }
    }
    
    //inputstream에서 바이트배열로 읽어옴
    public static byte[] readBytes(InputStream stream){						
        // Returns null, not an empty array, when available() reports 0 or an IOException occurs.
        // At most the reported number of bytes is requested, in a single read call.
        byte[] data = null;
        try {
        	int length = stream.available();    //쓰레드가  inputstream 을 읽어 사용하는경우 또는 연속적으로 읽기때문에 읽을수 없을경우 0을 반환
			if(length > 0){
				data = new byte[length];
				int count = stream.read(data);
				if(count < length){
					data = count > 0 ? Arrays.copyOf(data, count) : null;
				}
			}
		}catch(IOException e) {
			e.printStackTrace();
		}
         return data;
    }
    
    public static String convertNumber(int num) {
      	String str = null;
		// Pads to at least six digits and then strips comma grouping. For example, 42 becomes
		// "000042" and 1234567 becomes "1234567".
		NumberFormat Numformat = NumberFormat.getIntegerInstance();
     	Numformat.setMinimumIntegerDigits(6);
     	str = Numformat.format(num);
     	if(str.contains(",")) {
     		str = str.replaceAll(",", "");
     	}
     	return str;
	}
    
    /**
     * Returns null for a null or empty array. A length of 0 means the whole array; any other
     * length must not exceed ba.length. Each byte becomes two uppercase hex digits and a space, so
     * {0x0A, (byte)0xFF} gives "0A FF ".
     */
    public static String byteArrayToHex(byte[] ba, int length) {
    	if (ba == null || ba.length == 0) {
    		return null;
    	}
    	if (length == 0 ) {
    		length = ba.length;
    	}
    	StringBuffer sb = new StringBuffer(length);
    	String hexNumber;
    	for (int x = 0; x < length; x++) {
    		// The 0xff mask maps negative bytes to 0..255. Adding a leading "0" and keeping the
    		// last two characters pads single digits: 0x0a gives "00a", which becomes "0a".
    		hexNumber = "0" + Integer.toHexString(0xff & ba[x]);		// added space to char 
    		sb.append(hexNumber.substring(hexNumber.length() - 2)).append(" ");
    	}
    	return sb.toString().toUpperCase();
    }
    
    /**
     * The third argument is a byte count passed to String(byte[], int, int), not an end index.
     * Bytes are decoded with the platform default charset.
     */
    public static String bytetoString(final byte[] echo, int offset, int end) {
    	if (echo == null ) return null;
    	String ret = new String(echo, offset, end);
    	return ret;
    }
    
    /**
     * For the auth and push types, this overwrites ba[0..18] in place and returns the same array,
     * so ba must hold at least 19 bytes. Any other type returns ba unchanged. A null type throws.
     */
    public static byte[] testByteCode(String type, byte[] ba) {
		if (type.equals(Constants.ACTION_AUTH_STRING)) {
			ba[0] = 'O';
			ba[1] = 'K';
			ba[2] = 0x11;			//17
			ba[3] = 0x4f;			//'O'
			ba[4] = 0x4a;			//'J'
			ba[5] = 0x11;
			ba[6] = 0x4f;			//'O'
			ba[7] = 0x4c;			//'L'
			ba[8] = 0x12;
			ba[9] = 0x4f;
			ba[10] = 0x4d;
			ba[11] = 0x11;
			ba[12] = 0x4f;
			ba[13] = 0x4e;
			ba[14] = 0x11;
			ba[15] = 0x4a;			//'J'
			ba[16] = 0x4d;			//'M'
			ba[17] = 0x4a;
			ba[18] = (byte) 0xFF;	//-1
		}else if (type.equals(Constants.ACTION_PUSH_STRING)) {
			ba[0] = 'O';
			ba[1] = 'K';
			ba[2] = 0x11;
			ba[3] = 0x4f;
			ba[4] = 0x4a;
			ba[5] = 0x11;
			ba[6] = 0x4f;
			ba[7] = 0x4c;
			ba[8] = 0x12;
			ba[9] = 0x4f;
			ba[10] = 0x4d;
			ba[11] = 0x11;
			ba[12] = 0x4f;
			ba[13] = 0x4e;
			ba[14] = 0x11;
			ba[15] = 0x4a;
			ba[16] = 0x4d;
			ba[17] = 0x4a;
			ba[18] = (byte) 0xFF;
		}
		return ba;
	}
   
    /**
     * Inverse of Type_StrTointConv. Code 4 and any unknown code return null.
     */
    public static String Type_intToStrConv(int type) {
    	String str = null;
    	switch (type) {
			case 1:
				str = Constants.ACTION_AUTH_STRING;
				break;
			case 2:
				str = Constants.ACTION_BYEC_STRING;
				break;
			case 3:
				str = Constants.ACTION_KEEP_STRING;
				break;
			case 5:
				str = Constants.ACTION_PUSH_STRING;
				break;
			case 6:
				str = Constants.ACTION_ADDF_STRING;
				break;
			case 7:
				str = Constants.ACTION_DELF_STRING;
				break;
			default:
				break;
		}
    	return str;
    }
    
    public static int Type_StrTointConv(String type) {
    	// Matching is case-insensitive. Any unmatched string, including "PUSH", maps to 5. A null
    	// type throws NullPointerException.
    	int msgType = 5;
		if (type.equalsIgnoreCase("AUTH")) {
			msgType = 1;
		} else if (type.equalsIgnoreCase("ADDF")) {
			msgType = 6;
		} else if (type.equalsIgnoreCase("DELF")) {
			msgType = 7;
		} else if (type.equalsIgnoreCase("BYEC")) {
			msgType = 2;
		} else if (type.equalsIgnoreCase("KEEP")) {
			msgType = 3;
		}
    	return msgType;
    }
    
    /**
     * Reads bytes from input stream until the given array is filled with bytes or EOF is reached. 
     *  @param in Inputi stream
     * @param buf Byte array to receive bytes from stream
     * @return Number of bytes read or -1 if EOF is reached.
     * @throws IOEXception if a read error occurs from the stream
     */
    public static int read(InputStream in, byte[] buf) throws IOException {
        return read(in, buf, 0, buf.length);
    }
    
    /**
     * Reads bytes from input stream until the given byte array is filled.
     * @param in Input stream
     * @param buf Byte array to recevie bytes from stream.
     * @param offset offset in the byte array to receive bytes from stream
     * @param length max number of bytes to receive
     * @return actual number of bytes received from the stream or -1 if EOF is reached.
     * @throws IOException if a read error occurs from the stream
     */
    public static int read(InputStream in, byte[] buf, int offset, int length) throws IOException {
        // This loops because one read may return fewer bytes than requested. EOF returns -1 even
        // after some bytes were stored. A zero-length read stops early and returns the count so
        // far.
        int tsz = 0;
        int i = 0;
        while (tsz < length) {
            i = in.read(buf, offset + tsz, length - tsz);
            if (i < 0) {
                return  i; // -1
            } else if (i == 0) {
                break;
            }
            tsz += i;
        }
        return tsz;
    }
    
    /**
     * Reads bytes from the input stream, and then writes to output stream.
     * @param in Input stream
     * @param out Output stream
     * @param length number of bytes to read and write
     * @return  actual byte of bytes read and written.
     * @throws IOException if a read or write error occurs
     */
    public static int read(InputStream in, OutputStream out, int length) throws IOException {
        byte[] buf = new byte [8192];
        int tsz = 0;
        int i = 0;
        while (tsz < length) {
            // Each read is capped at the remaining count, so no bytes past length are consumed.
            // For example, length 10000 reads 8192 and then at most 1808.
            i = in.read(buf, 0, (length - tsz) >= 8192 ? 8192 : length - tsz);
            if (i < 0) {
                return i; // -1
            } else if (i == 0) {
                break;
            }
            out.write(buf, 0, i);
            tsz += i;
        }
        return tsz;
    }
    
    /**
     * writes byte array to the output stream
     * @param out Output stream
     * @param buf byte array
     * @throws IOException if a write error occurs
     */
    public static void write(OutputStream out, byte [] buf) throws IOException {
        out.write(buf);
    }
    
    /**
     * writes bytes to the output stream
     * @param out Output stream
     * @param buf byte array
     * @param offset offset in the byte array
     * @param size number of bytes to write
     * @throws IOException if a write error occurs 
     */
    public static void write(OutputStream out, byte[] buf, int offset, int size) throws IOException {
        out.write(buf, offset, size);
    }
    
    /**
     * writes bytes from the input stream to the output stream
     * @param out Output stream
     * @param in Input stream
     * @param size number of bytes to write
     * @throws IOException if a write or read error occurs
     */
    public static void write(OutputStream out, InputStream in, int size) throws IOException {
        // The byte count returned by read is not passed on, so a short copy caused by EOF goes
        // unreported.
        read(in, out, size);
    }
    
    public static String getDataStr(final byte[] packet, int index, int len, boolean flag){
    	String ret = null;
    	// Decodes the bytes from offset len up to, but not including, index. For example, len 4
    	// and index 10 decode packet[4..9].
    	ret = bytetoString(packet, len, index - len);
    	if(flag){
    		len += ret.length() +1;
    	}else{
    		len += ret.length();
    	}   	
    	return ret;
    }
    
    public static void shutdown(Socket s, Thread receiveThread, Thread keepAliveThread) {
    	// The socket may be null, but both threads must be non-null. Closing the socket first
    	// makes a thread blocked in a socket read fail; an interrupt alone does not unblock socket
    	// I/O.
    	if (s!= null) {
    		try { 
    			s.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    		if (receiveThread.isAlive()) {
    			receiveThread.interrupt();
    		}
    		if (keepAliveThread.isAlive()) {
    			keepAliveThread.interrupt();
    		}
    }
   

}
