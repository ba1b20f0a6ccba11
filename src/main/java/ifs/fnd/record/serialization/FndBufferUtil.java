package ifs.fnd.record.serialization;

import ifs.fnd.ap.APException;
import ifs.fnd.ap.Record;
import ifs.fnd.ap.RecordAttribute;
import ifs.fnd.ap.RecordCollection;
import ifs.fnd.ap.DataType;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.buffer.StandardBufferFormatter;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndQueryRecord;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Formats views and arrays to the request bodies of client access operations, and parses the
 * replies back into them. A view travels as Record.formatToBuffer writes it, an array as
 * RecordCollection.formatToBuffer writes it.
 */
public final class FndBufferUtil {
    private FndBufferUtil() {
    }

    public static byte[] formatRecord(FndAbstractRecord view) throws SystemException {
        try {
            return view.getRecord().formatToBufferString().getBytes(StandardCharsets.UTF_8);
        }
        catch (APException e) {
            throw new SystemException(e, "Unable to format record: &1", new String[] { e.getMessage() });
        }
    }

    public static void parseRecord(byte[] data, FndAbstractRecord view) throws ParseException {
        Record rec = new Record();
        try {
            rec.loadFromBuffer(parse(data));
        }
        catch (APException e) {
            throw new ParseException(e, "Unable to parse record: " + e.getMessage());
        }
        view.setRecord(rec);
    }

    public static byte[] formatRecordArray(FndAbstractArray array) throws SystemException {
        try {
            return new StandardBufferFormatter().format(array.getRecords().formatToBuffer()).getBytes(StandardCharsets.UTF_8);
        }
        catch (APException e) {
            throw new SystemException(e, "Unable to format record array: &1", new String[] { e.getMessage() });
        }
    }

    public static void parseRecordArray(byte[] data, FndAbstractArray array) throws ParseException {
        RecordCollection rc = new RecordCollection();
        try {
            rc.parseBuffer(parse(data));
        }
        catch (APException e) {
            throw new ParseException(e, "Unable to parse record array: " + e.getMessage());
        }
        array.setRecords(rc);
    }

    /**
     * The query record is sent as a view; the result array is filled from the reply.
     */
    public static byte[] formatQueryRecord(FndQueryRecord condition, FndAbstractArray result) throws SystemException {
        return formatRecord(condition);
    }

    /**
     * Parses the reply into the query record and returns the rows of its first array attribute
     * (none when it has no array).
     */
    public static RecordCollection parseQueryRecord(byte[] data, FndQueryRecord condition) throws ParseException {
        parseRecord(data, condition);
        Iterator itr = condition.getRecord().iterator();
        while (itr.hasNext()) {
            RecordAttribute ra = (RecordAttribute)itr.next();
            if (ra.getDataType() == DataType.ARRAY && ra.getArray() != null) {
                return ra.getArray();
            }
        }
        return new RecordCollection();
    }

    private static Buffer parse(byte[] data) throws ParseException {
        Buffer buf = new StandardBuffer();
        try {
            new StandardBufferFormatter().parse(new String(data, StandardCharsets.UTF_8), buf);
        }
        catch (Exception e) {
            throw new ParseException(e, "Unable to parse reply: " + e.getMessage());
        }
        return buf;
    }
}
