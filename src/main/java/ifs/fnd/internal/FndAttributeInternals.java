package ifs.fnd.internal;

import ifs.fnd.ap.RecordCollection;
import ifs.fnd.record.FndAbstractArray;

/**
 * Framework access to the data of views and arrays.
 */
public final class FndAttributeInternals {
    private FndAttributeInternals() {
    }

    /**
     * Replaces the array's records with the given ones.
     */
    public static void load(FndAbstractArray array, RecordCollection records) {
        array.setRecords(records);
    }
}
