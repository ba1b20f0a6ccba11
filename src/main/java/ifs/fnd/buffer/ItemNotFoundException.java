package ifs.fnd.buffer;

import ifs.fnd.service.FndException;

/**
 * Thrown when a buffer has no item of the name asked for.
 */
public class ItemNotFoundException extends FndException {
    public ItemNotFoundException(String message) {
        super(message);
    }
}
