/*
 * Only OK means recvData holds the full answer; after any other value the buffer is untouched or
 * only partly filled.
 */
package com.selveto.gdb;

/**
 * Result of one exchange with the box through DONetwork.
 */
enum DO_NETWORK_STATUS {
    DO_NETWORK_STATUS_OK, // the answer came in full
    DO_NETWORK_STATUS_SEND_TIMEOUT, // the box could not be reached
    DO_NETWORK_STATUS_RECV_TIMEOUT, // no answer came in time
    DO_NETWORK_STATUS_BAD_SIZE, // the answer was short or the message too long
    DO_NETWORK_STATUS_BAD_PARAM // an argument was missing
}
