/*
 * Keeps buffer items in a list in the order they were added. Items can be looked up by index, by
 * name (the first match wins) or by a '/'-separated path that goes down through nested buffers. A
 * bad index or a missing name gives null, except that getItem(String) throws.
 */
package ifs.fnd.buffer;

import java.util.ArrayList;
import java.util.List;

/**
 * The buffer implementation: a list of items.
 */
public class StandardBuffer implements Buffer {
    private final List<Item> items = new ArrayList<Item>();

    public void addItem(Item item) {
        items.add(item);
    }

    public void addItem(String name, Object value) {
        Item item = new Item(name);
        item.setValue(value);
        items.add(item);
    }

    public Item getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public Item getItem(String name) throws ItemNotFoundException {
        Item item = find(name);
        if (item == null) {
            throw new ItemNotFoundException("Item '" + name + "' not found");
        }
        return item;
    }

    public Item findItem(String path) {
        int ix = path.indexOf('/');
        if (ix == -1) {
            return find(path);
        }
        Item item = find(path.substring(0, ix));
        // The first name is looked up here and the rest of the path is handed to the child buffer.
        // For example, "FND_CONTEXT/DEBUG/OUTPUT" recurses with "DEBUG/OUTPUT", and a simple item
        // anywhere on the path gives null.
        return item == null || item.getBuffer() == null ? null : item.getBuffer().findItem(path.substring(ix + 1));
    }

    private Item find(String name) {
        for (Item item : items) {
            // Items whose name is null never match, and duplicate names return the earliest one.
            if (name.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    public Buffer getBuffer(int index) {
        Item item = getItem(index);
        return item == null ? null : item.getBuffer();
    }

    public int countItems() {
        return items.size();
    }

    public BufferIterator iterator() {
        return new BufferIterator(items.iterator());
    }
}
