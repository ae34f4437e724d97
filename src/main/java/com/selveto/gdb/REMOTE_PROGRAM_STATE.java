/*
 * Each press step has a DOWN and an UP constant, and STATE_PROGRAM_INIT comes before the first
 * press.
 */
package com.selveto.gdb;

/**
 * Steps of the timed press sequence AutoProgramActivity sends to program a remote.
 */
enum REMOTE_PROGRAM_STATE {
    STATE_PROGRAM_INIT,
    PROGRAM_BUTTON_DOWN,
    PROGRAM_BUTTON_UP,
    USER_BUTTON_DOWN,
    USER_BUTTON_UP,
    LAST_PROGRAM_BUTTON_DOWN,
    LAST_PROGRAM_BUTTON_UP,
    EXTRA_USER_BUTTON_DOWN,
    EXTRA_USER_BUTTON_UP
}
