package com.calvotor.sgn.appmodulekit.pnote;

/**
 * Thrown when Google Play Services is missing and the user cannot resolve it.
 */
public class PnoteUnavailableException extends Exception {
}
