/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package model;

/**
 * Why a photo could not be picked or prepared.
 */
public class PickError extends Exception {
    public PickError(String message) {
        super(message);
    }
}
