package com.selveto.gdb;

public class GDBDeveloperMode {

    /**
     * Public, mutable and static, so any class can switch it at runtime.
     */
    public static Boolean mode = false;// change this flag to true to enable developer mode

}
