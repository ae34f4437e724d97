/*
 * Checks one external file through a whole cycle. A non-appending open writes, a reopen with
 * append set adds more, and a byte write keeps only the count it is given. The file's existence
 * and deletion are then checked at the path that getFullPath reports.
 */
package com.selveto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class BRFileTest {

    @Test
    public void writesAppendsTestsAndDeletes() throws Exception {
        BRFile file = new BRFile();
        file.openExternalFile("log.txt", false);
        file.writeToExternalFile("one ");
        file.closeExternalFile();
        file.openExternalFile("log.txt", true);
        file.appendToExternalFile("two ");
        // A count of 3 writes only "thr" of "three", and the expected text below depends on this.
        file.writeBytesToFile("three".getBytes(), 3);
        file.closeExternalFile();

        assertTrue(file.exists("log.txt"));
        // The expected text "one two thr" is the first write, then the append, then the three-byte
        // write.
        assertEquals("one two thr", new String(Files.readAllBytes(Paths.get(BRFile.getFullPath("log.txt")))));
        file.delete("log.txt");
        assertFalse(file.exists("log.txt"));
    }
}
