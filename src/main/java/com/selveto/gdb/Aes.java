package com.selveto.gdb;

import com.selveto.util.Log;

public class Aes {

	static {
		try {
			// If the library fails to load, the error is logged and calling a native method
			// later throws.
			System.loadLibrary("aes-jni");	/* AES encryption support */
		} catch (UnsatisfiedLinkError e) {
			Log.e("Aes", "native library aes-jni not loaded: " + e.getMessage());
		}
	}
	
	public native static void open();
	 
    public native static void encrypt(byte[] text, int textLen, byte[] pkey, byte[] ret);

}
