package ifs.fnd.record;

/**
 * A view that holds the conditions of a query.
 */
public class FndQueryRecord extends FndAbstractRecord implements Cloneable {
    public FndQueryRecord(String recordType) {
        super(recordType);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        FndQueryRecord copy = (FndQueryRecord)super.clone();
        copy.setRecord((ifs.fnd.ap.Record)getRecord().clone());
        return copy;
    }
}
