package ifs.fnd.ap;

import ifs.fnd.buffer.DateFormatter;
import ifs.fnd.service.FndException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
* @exclude
*/
final class AttributeString
{
    private static final char FIELD_SEPARATOR = 0x1f;
    private static final char RECORD_SEPARATOR = 0x1e;
    /**
     * The same pattern is used to parse in putToRecord and to format in setFromRecord, so
     * timestamps round-trip.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd-HH.mm.ss";
    
    private Collection<Entry> attributes;

    /**
    * Constructor.
    */
    AttributeString() {clear();}

    /**
    * Constructor.
    */
    AttributeString(String s) {this(); parse(s);}
    
    /**
    * Adds a name-value pair.
    * @param name Attribute name
    * @param value Attribute value
    */
    public void add(String name, String value) {attributes.add(new Entry(name, value));}
    
    /**
    * Clears all entries.
    */
    public void clear() {attributes = new ArrayList<Entry>();}

    /**
    * Checks if the attribute is a framework attribute.
    * @param attr Attribute
    */
    private boolean isFrameworkAttribute(RecordAttribute attr)
    {
        return ((attr.getNameOf().equals("OBJID")) || (attr.getNameOf().equals("OBJVERSION")));
    }
    
    /**
    * Parses name-value definitions from string.
    * @param s Definitions
    */
    public void parse(String s)
    {
        // StringTokenizer skips empty tokens, so adjacent record separators add no entries; an
        // empty string adds nothing.
        StringTokenizer tokenizer = new StringTokenizer(s, String.valueOf(RECORD_SEPARATOR));
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            // Every record must contain a field separator, or substring(0, -1) throws. The value
            // is everything after the first one, so it may itself contain 0x1f.
            add(token.substring(0, token.indexOf(FIELD_SEPARATOR)), token.substring(token.indexOf(FIELD_SEPARATOR) + 1));
        }
    }
    
    /**
    * Copies the values in the string to the record.
    * @param toRec Target record
    * @throws FndException If an error occurs
    */
    public void putToRecord(Record toRec) throws FndException
    {
        if (toRec == null) throw new IllegalArgumentException("Argument 'toRec' may not be null");

        Iterator itr = attributes.iterator();
        while (itr.hasNext())
        {
            Entry entry = (Entry)itr.next();

            RecordAttribute ra;
            // Names missing from the record are added; if add returns null the entry is silently
            // skipped.
            if ((ra = toRec.find(entry.getName())) == null)
                ra = toRec.add(entry.getName());
            if (ra != null)
            {
                // Only TEXT, FLOAT and TIMESTAMP are supported. An unsupported type throws after
                // earlier entries have already been written to the record.
                if (ra.getDataType() == DataType.TEXT)
                    ra.setValue(entry.getValue());
                else if (ra.getDataType() == DataType.FLOAT)
                    ra.setValue(Double.parseDouble(entry.getValue()));
                else if (ra.getDataType() == DataType.TIMESTAMP)
                    ra.setValue(new DateFormatter(6, DATE_FORMAT, "").parse(entry.getValue()));
                else
                    throw new IllegalArgumentException("The data type of attribute string item '" + ra.getNameOf() + "' is not supported for PLSQL Access");
            }
        }
    }
    
    /**
    * Sets the string from a record using only dirty attributes.
    * @param fromRec Source record
    * @throws FndException If an error occurs
    */
    public void setFromRecord(Record fromRec) throws FndException {setFromRecord(fromRec, true);}
    
    /**
    * Sets the string from a record.
    * @param fromRec Source record
    * @param dirtyOnly Dirty attributes only
    * @throws FndException If an error occurs
    */
    public void setFromRecord(Record fromRec, boolean dirtyOnly) throws FndException
    {
        // Replaces rather than appends to earlier content.
        clear();
        Iterator itr = fromRec.iterator();
        while (itr.hasNext())
        {
            RecordAttribute ra = (RecordAttribute)itr.next();
            String value = null;
            // Clean attributes are skipped only when dirtyOnly is true; OBJID and OBJVERSION are
            // never written either way.
            if (!ra.isDirty() && dirtyOnly) continue;
            if (isFrameworkAttribute(ra)) continue;
            if (ra.getDataType() == DataType.TEXT)
            {
                // An attribute without a value is still added with a null value, which toString
                // writes as an empty value.
                if (ra.hasValue()) value = ra.getString();
            }
            else if (ra.getDataType() == DataType.FLOAT)
            {
                // Comma becomes dot so Double.parseDouble in putToRecord accepts it, e.g. "3,5"
                // becomes "3.5".
                if (ra.hasValue()) value = ra.getString().replace(',', '.');
            }
            else if (ra.getDataType() == DataType.TIMESTAMP)
            {
                if (ra.hasValue()) value = new DateFormatter(6, DATE_FORMAT, "").format(ra.getDate());
            }
            else
                throw new IllegalArgumentException("The data type of attribute string item '" + ra.getNameOf() + "' is not supported for PLSQL Access");
            add(ra.getNameOf(), value);
        }
    }
    
    /**
    * Returns the string representation.
    * @return String representation         
    */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        Iterator itr = attributes.iterator();
        while (itr.hasNext())
            result.append(itr.next());
        return result.toString();
    }
    
    /**
     * One name-value pair in insertion order. A null value serializes as "" and parses back as "",
     * not null.
     */
    class Entry
    {
        private String name;
        private String value;

        /**
        * Constructor.
        * @param name Name of attribute
        * @param value Attribute value
        */
        public Entry(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
        
        /**
        * Returns the name.
        * @return Name
        */
        public String getName() {return name;}
        
        /**
        * Returns the value.
        * @return Value
        */
        public String getValue() {return value;}
        
        /**
        * Returns the string representation.
        * @return String representation         
        */
        @Override
        public String toString() {return (name + FIELD_SEPARATOR + (value != null ? value : "") + RECORD_SEPARATOR);}
    }
}
