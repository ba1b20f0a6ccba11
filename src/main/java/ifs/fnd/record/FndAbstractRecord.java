package ifs.fnd.record;

import ifs.fnd.ap.Record;

/**
 * A view: a record of a given type that a client access handler sends or receives. Its data is
 * kept in a Record, so it travels in the same layout as Server.invoke with a Record.
 */
public abstract class FndAbstractRecord {
    private Record record;

    protected FndAbstractRecord(String recordType) {
        record = new Record(recordType);
    }

    /**
     * Returns the record that holds this view's data.
     */
    public Record getRecord() {
        return record;
    }

    /**
     * Replaces the data, as a parsed reply does.
     */
    public void setRecord(Record record) {
        this.record = record;
    }
}
