package com.selveto.gdb;

/**
 * Result codes. DO_OK means success; every other value is an error.
 */
enum ERRORCODE {
	DO_OK, // all is well
	DO_ERROR_BAD_NETWORK, // bad network
	DO_ERROR_WRONG_PASS, // wrong password
	DO_ERROR_BAD_SIZE, // bad param, device, buffer sizes etc
	DO_ERROR_VERSION_TOO_LOW, // version is too low, no version exchange done, can't do what's needed.
	DO_ERROR_BAD_PARAM, // a param provided doesn't meet design or is nil/null etc.
	DO_ERROR_UNKNOWN
}
