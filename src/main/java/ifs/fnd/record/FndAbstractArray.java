package ifs.fnd.record;

import ifs.fnd.ap.RecordCollection;

/**
 * An array of views that a client access handler sends or receives, kept as a RecordCollection.
 */
public abstract class FndAbstractArray {
    private RecordCollection records = new RecordCollection();

    /**
     * Returns the records that hold this array's data.
     */
    public RecordCollection getRecords() {
        return records;
    }

    /**
     * Replaces the data, as a parsed reply does.
     */
    public void setRecords(RecordCollection records) {
        this.records = records;
    }
}
