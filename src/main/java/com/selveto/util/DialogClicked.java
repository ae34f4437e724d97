package com.selveto.util;

/**
 * Callback interface with one no-argument method, okClicked, that implementers supply.
 */
public interface DialogClicked {
    public void okClicked();

}
