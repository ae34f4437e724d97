/*
 * Declares an empty class with no members or behavior.
 */
package com.selveto.gdb;

public class DiscoverModeSettingsActivity {
}
