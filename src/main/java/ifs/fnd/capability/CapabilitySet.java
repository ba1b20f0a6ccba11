/*
 * Wraps an EnumSet and turns it into a bitmap whose size depends on the highest ordinal present.
 */
package ifs.fnd.capability;

import java.util.EnumSet;

/**
 * A set of capabilities of one enum type. As bytes, the capability with ordinal n is bit n % 8
 * of byte n / 8.
 */
public final class CapabilitySet<E extends Enum<E>> {
    private final EnumSet<E> set;

    private CapabilitySet(EnumSet<E> set) {
        this.set = set;
    }

    @SafeVarargs
    public static <E extends Enum<E>> CapabilitySet<E> of(E first, E... rest) {
        // EnumSet.of needs at least one element, so an empty set has to come from noneOf.
        return new CapabilitySet<E>(EnumSet.of(first, rest));
    }

    public static <E extends Enum<E>> CapabilitySet<E> noneOf(Class<E> type) {
        return new CapabilitySet<E>(EnumSet.noneOf(type));
    }

    public boolean contains(E capability) {
        return set.contains(capability);
    }

    /**
     * This changes this set in place, and the other set is left as it was.
     */
    public void addAll(CapabilitySet<E> other) {
        set.addAll(other.set);
    }

    public void remove(E capability) {
        set.remove(capability);
    }

    public void clear() {
        set.clear();
    }

    public boolean isEmpty() {
        return set.isEmpty();
    }

    public byte[] toByteArray() {
        int max = -1;
        for (E e : set) {
            max = Math.max(max, e.ordinal());
        }
        // For ordinals 0 and 1, max is 1, which gives one byte with value 3. An empty set keeps
        // max at -1, and since -1/8 is 0 in Java, it becomes a single zero byte.
        byte[] bytes = new byte[max / 8 + 1];
        for (E e : set) {
            bytes[e.ordinal() / 8] |= (byte)(1 << (e.ordinal() % 8));
        }
        return bytes;
    }

    @Override
    public String toString() {
        return set.toString();
    }
}
