/*
 * Writes to and checks files in the app's external-storage files directory, built from the
 * external storage root, "/Android/data/", packageName and "/files/". Each instance keeps at most
 * one open output stream in _fOut. openExternalFile must come before the write methods, which do
 * nothing while no stream is open, and closeExternalFile flushes and releases it. delete and
 * exists work on the same directory without touching the stream. IO errors are printed rather than
 * thrown.
 */
package com.selveto.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BRFile {
    public static final String packageName = "com.selveto.gdb";
    /**
     * Builds the same path as getPath without needing an instance, with fileName appended exactly
     * as given.
     */
    public static String getFullPath( String fileName)
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+packageName+"/files/";
        return path+fileName;
    }

    public void delete(String fileName)
    {
        // The boolean result of delete is dropped, so a missing file or a failed delete goes
        // unnoticed.
        new File(this.getPath()+fileName).delete();
    }
    public boolean exists(String fileName)
    {
        File file = new File(this.getPath()+fileName);
        if(file.exists())
            return true;
        return false;
    }
    /**
     * Null whenever no file is open. Every write method checks it, so writes made before a
     * successful open are skipped.
     */
    FileOutputStream _fOut = null;


    private String getPath()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+packageName+"/files/";
    }

    /**
     * append=false truncates an existing file. A file still open is closed and missing
     * directories are created first. On IOException the error is only printed and later writes
     * are dropped.
     */
    public void openExternalFile(String fileName, Boolean append){
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+packageName+"/files/";
        closeExternalFile();
            try {
                if(!(new File(path).exists()))
                    (new File(path)).mkdirs();

                // If this constructor throws, _fOut stays null because closeExternalFile already
                // cleared it.
                _fOut = new FileOutputStream(path+fileName, append);

            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * Does the same as writeToExternalFile. Whether earlier content survives depends only on the
     * append flag passed to openExternalFile.
     */
    public void appendToExternalFile(String _textToWrite) {
            try {
                if ( _fOut != null && _textToWrite!=null) {
                    _fOut.write(_textToWrite.getBytes("UTF-8"));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    public void writeToExternalFile(String _textToWrite) {
         try {
                if ( _fOut != null && _textToWrite!=null) {
                    _fOut.write(_textToWrite.getBytes("UTF-8"));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
    }
    /**
     * Writes the first nDataRead bytes. That count must lie between 0 and _buffer.length, or write
     * throws IndexOutOfBoundsException, which the IOException handler does not catch.
     */
    public void writeBytesToFile(byte[] _buffer, int nDataRead) {
        try {
            if ( _fOut != null && _buffer!=null) {
                _fOut.write(_buffer, 0, nDataRead);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void closeExternalFile(){
        try {
            if(_fOut !=null) {
                _fOut.flush();
                _fOut.close();
                // Cleared only after a successful close, so a second close does nothing. If flush
                // or close throws, the field keeps the old stream.
                _fOut = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
