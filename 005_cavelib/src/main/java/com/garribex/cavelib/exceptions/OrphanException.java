package com.garribex.cavelib.exceptions;

/**
 * A station comes from an unknown station. The message is the station ID.
 */
public class OrphanException extends Exception {

    public OrphanException(String message) {
        super(message);
    }
}
