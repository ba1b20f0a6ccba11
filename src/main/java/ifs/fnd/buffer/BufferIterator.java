package ifs.fnd.buffer;

import java.util.Iterator;

/**
 * Iterates over the items of a buffer in order.
 */
public class BufferIterator implements Iterator<Item> {
    private final Iterator<Item> itr;

    BufferIterator(Iterator<Item> itr) {
        this.itr = itr;
    }

    public boolean hasNext() {
        return itr.hasNext();
    }

    public Item next() {
        return itr.next();
    }
}
