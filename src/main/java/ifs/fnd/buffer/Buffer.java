package ifs.fnd.buffer;

/**
 * An ordered list of items. An item holds a simple value or a nested buffer.
 */
public interface Buffer {
    /**
     * Adds the item last.
     */
    void addItem(Item item);

    /**
     * Adds a new item with the given name and value last; a Buffer value makes it compound.
     */
    void addItem(String name, Object value);

    /**
     * Returns the item at the index, or null when there is none.
     */
    Item getItem(int index);

    /**
     * Returns the first item with the given name.
     *
     * @throws ItemNotFoundException when there is none
     */
    Item getItem(String name) throws ItemNotFoundException;

    /**
     * Returns the item at a path of names separated by '/', such as FND_CONTEXT/DEBUG/OUTPUT,
     * or null when there is none.
     */
    Item findItem(String path);

    /**
     * Returns the nested buffer of the item at the index, or null when that item is not compound.
     */
    Buffer getBuffer(int index);

    int countItems();

    BufferIterator iterator();
}
