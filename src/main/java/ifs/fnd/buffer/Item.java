package ifs.fnd.buffer;

/**
 * A named entry of a buffer, with optional type, status and identity. Its value is in one of
 * four states: not set, set to null, set (a simple value or a nested buffer), or unchanged
 * (the receiver takes it from what it sent).
 */
public class Item {
    private String name;
    private String type;
    private String status;
    private String identity;
    private Object value;
    private boolean valueSet;
    private boolean valueUnchanged;

    public Item(String name) {
        this.name = name;
    }

    public Item(String name, Buffer value) {
        this(name);
        setValue(value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    /**
     * Sets the value: a Buffer makes the item compound, any other object is held as it is and
     * written as its string form.
     */
    public void setValue(Object value) {
        this.value = value;
        valueSet = true;
        valueUnchanged = false;
    }

    /**
     * Marks the value unchanged: it is not sent, the receiver keeps the one it had.
     */
    public void setValueUnchanged() {
        value = null;
        valueSet = false;
        valueUnchanged = true;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns the simple value as a string, or null when the value is null, not set or a buffer.
     */
    public String getString() {
        return value == null || value instanceof Buffer ? null : value.toString();
    }

    /**
     * Returns the nested buffer, or null when the item is not compound.
     */
    public Buffer getBuffer() {
        return value instanceof Buffer ? (Buffer)value : null;
    }

    public boolean isCompound() {
        return value instanceof Buffer;
    }

    public boolean isValueSet() {
        return valueSet;
    }

    public boolean isValueUnchanged() {
        return valueUnchanged;
    }
}
