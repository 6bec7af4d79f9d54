package com.garribex.cavelib.exceptions;

/**
 * An imported file has not the expected format.
 */
public class FileFormatErrorException extends Exception {

    public FileFormatErrorException() {
    }
}
