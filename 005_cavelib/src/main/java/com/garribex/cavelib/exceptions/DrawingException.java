package com.garribex.cavelib.exceptions;

/**
 * A shot cannot be drawn: its depth change exceeds its length. The message is the station ID.
 */
public class DrawingException extends RuntimeException {

    public DrawingException(String message) {
        super(message);
    }
}
