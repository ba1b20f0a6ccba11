package ifs.fnd.util;

/**
 * Holds one value that a called method may replace.
 */
public class ObjectHolder {
    public Object value;

    public ObjectHolder(Object value) {
        this.value = value;
    }
}
