/*
 * Holds one process-wide version number, zero until code assigns it.
 */
package com.selveto.gdb;

public class GDBVersion {

    public static int gdbVersion;

}
