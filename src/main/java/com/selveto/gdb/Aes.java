package com.selveto.gdb;

public class Aes {

	static {
		try {
			// If the library fails to load, the error is swallowed and calling a native method
			// later throws.
			System.loadLibrary("aes-jni");	/* AES encryption support */
		} catch (UnsatisfiedLinkError e) {
		}
	}
	
	public native static void open();
	 
    public native static void encrypt(byte[] text, int textLen, byte[] pkey, byte[] ret);

}
