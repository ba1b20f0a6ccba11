/*
 * Checks that a Record survives its text and file formats unchanged: a sample holding every data
 * type, unusual characters, null and valueless attributes, a key with a domain, an aggregate and
 * an array is written out, read back and compared by buffer string and chosen values. The other
 * tests cover the length-prefixed formatter, cloning, format patterns, query statuses and
 * conditions, and the error types that malformed or incomplete input raises.
 */
package ifs.fnd.ap;

import static org.junit.jupiter.api.Assertions.*;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.Item;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.buffer.StandardBufferFormatter;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordBufferFormatTest {

    /**
     * Mixes control characters, line breaks, a backslash, punctuation and non-ASCII letters so
     * that escaping in every format is exercised.
     */
    static final String ODD_TEXT = "a\u001cb\u001ec\u001fd\nline 2\r\n$&:/@!^=(#)\\ \u00e5\u4e2d";

    static Record sample() {
        Record r = new Record("ORDER");
        r.add("TEXT", ODD_TEXT);
        r.add("LONG", 42L);
        r.add("DOUBLE", 3.25);
        r.add("DECIMAL", new BigDecimal("12345.678901234567890"));
        r.add("FLAG", true);
        // Rounded down to a whole multiple of 86,400,000 ms, which is a UTC midnight, so the DATE
        // value has no time of day.
        r.add("DAY", new Date(1700000000000L / 86400000L * 86400000L), DataType.DATE);
        r.add("CLOCK", new Date(45296000L), DataType.TIME);
        r.add("STAMP", new Date(1700000000000L), DataType.TIMESTAMP);
        r.add("BYTES", new byte[] {0, 1, (byte)0xff, 0x1c});
        // NULL_TEXT holds a typed null and NO_VALUE no value at all; both must survive a round
        // trip.
        r.add("NULL_TEXT", (String)null);
        r.add("NO_VALUE");
        RecordAttribute key = r.add("KEY", "10");
        key.setIsKey(true);
        key.setDomain("D");
        // An aggregate whose only attribute is an empty string.
        r.addAggregate("AGG", "ADDRESS").add("CITY", "");
        RecordCollection rows = r.addArray("LINES");
        rows.add("LINE").add("NO", 1L);
        rows.add("LINE").add("NO", 2L);
        return r;
    }

    /**
     * Declared here, this method hides the statically imported Assertions.assertSame overloads
     * inside the class. Equal buffer strings come first; the values are then checked one by one,
     * as parsed Java objects, types and flags.
     */
    static void assertSame(Record expected, Record actual) throws APException {
        assertEquals(expected.formatToBufferString(), actual.formatToBufferString());
        assertEquals(ODD_TEXT, actual.findValue("TEXT"));
        assertEquals(Long.valueOf(42), actual.findValue("LONG"));
        assertEquals(Double.valueOf(3.25), actual.findValue("DOUBLE"));
        assertEquals(new BigDecimal("12345.678901234567890"), actual.findValue("DECIMAL"));
        assertEquals(Boolean.TRUE, actual.findValue("FLAG"));
        assertEquals(new Date(1700000000000L), actual.findValue("STAMP"));
        assertArrayEquals(new byte[] {0, 1, (byte)0xff, 0x1c}, actual.find("BYTES").getBinary().getData());
        assertNull(actual.findValue("NULL_TEXT"));
        assertEquals("D", actual.find("KEY").getDomain());
        assertEquals("10", actual.find("KEY").getString());
        assertEquals(DataType.TIME, actual.find("CLOCK").getDataType());
        assertEquals(2, actual.find("LINES").getArray().size());
        assertEquals("ADDRESS", actual.find("AGG").getAggregate().getRecordType());
        // A loaded record is NEW and its attributes dirty.
        assertEquals(RecordStatus.NEW, actual.getStatus());
        assertTrue(actual.find("TEXT").isDirty());
    }

    @Test
    void recordSurvivesBufferStringAndFile(@TempDir File dir) throws Exception {
        Record r = sample();
        Record fromString = new Record();
        fromString.loadFromBufferString(r.formatToBufferString());
        assertSame(r, fromString);

        String file = new File(dir, "rec.buf").getPath();
        // saveToFile and loadFromFile take the file as a path string.
        r.saveToFile(file);
        Record fromFile = new Record();
        fromFile.loadFromFile(file);
        assertSame(r, fromFile);
    }

    @Test
    void cloneEqualsItsSourceAndKeepsDataTypes() throws Exception {
        // A dotted record type must survive clone, with equals holding in both directions.
        Record prefixed = new Record("SALES.ORDER");
        assertEquals(prefixed, prefixed.clone());
        assertEquals(prefixed.clone(), prefixed);
        Record untyped = new Record();
        // A null record type must not break equals with the clone.
        untyped.setRecordType(null);
        assertEquals(untyped, untyped.clone());

        Record copy = (Record)sample().clone();
        // The clone keeps the DATE and TIME types given in sample.
        assertEquals(DataType.DATE, copy.find("DAY").getDataType());
        assertEquals(DataType.TIME, copy.find("CLOCK").getDataType());
        assertEquals(new Date(45296000L), copy.findValue("CLOCK"));
    }

    @Test
    void recordSurvivesLengthPrefixedFormat() throws Exception {
        Record r = sample();
        StandardBufferFormatter lp = new StandardBufferFormatter();
        lp.setLengthPrefixSupported(true);
        String text = lp.format(r.formatToBuffer());
        // The length-prefixed text must differ from the plain buffer string yet parse back into
        // the same record.
        assertNotEquals(r.formatToBufferString(), text);
        Buffer buf = new StandardBuffer();
        lp.parse(text, buf);
        Record back = new Record();
        back.loadFromBuffer(buf);
        assertSame(r, back);
    }

    @Test
    void unchangedValueNeedsASourceRecord() throws Exception {
        Record r = new Record("ORDER");
        r.add("ID", "1");
        Buffer buf = r.formatToBuffer();
        // Walks down the formatted buffer to the item holding ID.
        Item id = buf.getBuffer(0).getItem(0).getBuffer().getItem(0);
        // An unchanged item carries no value, and a fresh Record has no earlier value to take, so
        // loading fails with EXCEPTION_EX.
        id.setValueUnchanged();
        Record back = new Record();
        APException e = assertThrows(APException.class,
                () -> back.loadFromBufferString(new StandardBufferFormatter().format(buf)));
        assertEquals(ErrorType.EXCEPTION_EX, e.getErrorType());
    }

    @Test
    void formatPatternAndQueryRecordStatuses() throws Exception {
        Record r = new Record("PERSON");
        r.add("ID", "P-1").setIsKey(true);
        r.add("NAME", "Ada Lovelace");
        r.add("SALARY", new BigDecimal("1234.50"));
        RecordAttribute country = r.add("COUNTRY_CODE", "GB");
        country.setIsReference(true);
        country.setDomain("ISO_COUNTRY");
        r.add("NICKNAME");
        // Each &NAME with a value is replaced, so &ID appears twice; &MISSING names no attribute
        // and &NICKNAME has no value, so both stay as written.
        assertEquals("Ada Lovelace (P-1) from GB earns 1234.50; P-1 again; &MISSING &NICKNAME",
                r.format("&NAME (&ID) from &COUNTRY_CODE earns &SALARY; &ID again; &MISSING &NICKNAME"));

        for (Iterator i = r.iterator(); i.hasNext();)
            ((RecordAttribute)i.next()).clearDirty();
        // Excludes every attribute from the query result, then includes SALARY again with a sum;
        // both statuses and the LIKE condition travel in the buffer string.
        r.excludeQueryResult();
        r.find("SALARY").includeQueryResult(RecordAttributeStatus.QUERY_INCLUDE_SUM);
        r.setLikeCondition("NAME", "Ada%");
        Record back = new Record();
        back.loadFromBufferString(r.formatToBufferString());
        for (String name : new String[] {"ID", "NAME", "COUNTRY_CODE", "NICKNAME"})
            assertEquals(RecordAttributeStatus.QUERY_EXCLUDE, back.find(name).getStatus(), name);
        assertEquals(RecordAttributeStatus.QUERY_INCLUDE_SUM, back.find("SALARY").getStatus());
        // The LIKE condition comes back as the attribute __SIMPLE, whose condition record holds
        // NAME, OPERATOR and VALUE.
        Record cond = back.find("__SIMPLE").getCondition();
        assertEquals("NAME like Ada%",
                cond.findValue("NAME") + " " + cond.findValue("OPERATOR") + " " + cond.findValue("VALUE"));
    }

    @Test
    void malformedBufferStringIsFndError() {
        // Each string breaks the format another way, e.g. "$A#9:abc" announces 9 characters but
        // has 3, and "$A=1\n)\n" closes a group that was never opened.
        for (String bad : new String[] {"garbage", "$A(\n$B=1\n", "$A#9:abc\n", "$A=1\n)\n", "$A=x\\"}) {
            APException e = assertThrows(APException.class, () -> new Record().loadFromBufferString(bad), bad);
            // Every case must map to FND_EX, not to another error type.
            assertEquals(ErrorType.FND_EX, e.getErrorType(), bad);
        }
    }
}
