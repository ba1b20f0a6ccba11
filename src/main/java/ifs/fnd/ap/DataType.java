package ifs.fnd.ap;

/**
* Contains the different data types that can be used for record attributes.
*/
public final class DataType 
{
    /**
     * sname is the marker used on the wire (getTypeMarker); lname is the display name returned by
     * toString.
     */
    private String sname;
    private String lname;

    /**
    * Constructor.
    */
    private DataType(String l, String s) {sname = s; lname = l;} 

    /**
    * Returns the standard framework data type marker.
    * @return Type marker
    */
    String getTypeMarker() {return sname;}
    
    /**
    * Returns the long name.
    */
    @Override
    public String toString() {return lname;}

    /**
    * Boolean data. (B)
    */
    public static final DataType BOOLEAN = new DataType("Boolean", "B"); 

    /**
    * Numeric data without decimal places. (I)
    */
    public static final DataType INTEGER = new DataType("Integer", "I");

    /**
    * Numeric data with decimal places. (DEC)
    */
    public static final DataType DECIMAL = new DataType("Decimal", "DEC");

    /**
    * Numeric data with or without decimal places. (N)
    */
    public static final DataType FLOAT = new DataType("Float", "N");

    /**
    * Date data. (D)
    */
    public static final DataType DATE = new DataType("Date", "D");

    /**
    * Time data. (DT)
    */
    public static final DataType TIME = new DataType("Time", "DT"); 

    /**
    * Timestamp data. (DTS)
    */
    public static final DataType TIMESTAMP = new DataType("Timestamp", "DTS");

    /**
    * Alphanumeric text data. (A)
    */
    public static final DataType ALPHA = new DataType("Alpha", "A");

    /**
    * Textual data. (T)
    */
    public static final DataType TEXT = new DataType("Text", "T");

    /**
    * Longer textual data. (LT)
    */
    public static final DataType LONG_TEXT = new DataType("Long_Text", "LT");

    /**
    * Binary data. (R.B64)
    */
    public static final DataType BINARY = new DataType("Binary", "R.B64");

    /**
    * Predefined enumeration of text values.
    */
    public static final DataType ENUM = new DataType("Enum", "ENUM");

    /**
    * Aggregate/structure data type.
    */
    public static final DataType AGGREGATE = new DataType("Aggregate", "AGGREGATE");

    /**
    * Array data type.
    */
    public static final DataType ARRAY = new DataType("Array", "ARRAY");

    /**
    * Simple condition (special use only).
    */
    public static final DataType SIMPLE_CONDITION = new DataType("Simple Condition", "__SIMPLE");

    /**
    * Compound condition (special use only).
    */
    public static final DataType COMPOUND_CONDITION = new DataType("Compound Condition", "__COMPOUND");

    /**
    * Detail condition (special use only).
    */
    public static final DataType DETAIL_CONDITION = new DataType("Detail Condition", "__DETAIL");

    /**
    * Returns the DataType with the specified type marker.
    */
    static DataType getInstance(String code)
    {
        // null maps to TEXT instead of throwing. Matching is case-sensitive, unlike BodyType.
        // Several markers share one type, so the marker is not preserved: "TK" gives TEXT, whose
        // marker is "T", and "R.HEX" gives BINARY, whose marker is "R.B64". Unknown markers throw.
        if (code == null)                    return TEXT;
        else if (("T".equals(code)) ||
        ("TK".equals(code)) ||
        ("TR".equals(code)) ||
        ("REFERENCE".equals(code)) ||
        ("LPT".equals(code)))            return TEXT;
        else if ("LT".equals(code))          return LONG_TEXT;
        else if (("A".equals(code)) ||
        ("AK".equals(code)) ||
        ("AR".equals(code)) ||
        ("LPA".equals(code)))            return ALPHA;
        else if ("ARRAY".equals(code))         return ARRAY;
        else if ("AGGREGATE".equals(code))     return AGGREGATE;
        else if ("__SIMPLE".equals(code))      return SIMPLE_CONDITION;
        else if ("__COMPOUND".equals(code))    return COMPOUND_CONDITION;
        else if ("__DETAIL".equals(code))      return DETAIL_CONDITION;
        else if ("ENUM".equals(code))          return ENUM;
        else if ("D".equals(code))             return DATE;
        else if ("DT".equals(code))            return TIME;
        else if ("DTS".equals(code))           return TIMESTAMP;
        else if ("B".equals(code))             return BOOLEAN;
        else if (("I".equals(code)) ||
        ("IR".equals(code)) ||
        ("IK".equals(code)))             return INTEGER;
        else if ("DEC".equals(code))           return DECIMAL;
        else if ("N".equals(code))             return FLOAT;
        else if (("R.HEX".equals(code)) ||
        ("R.B64".equals(code)))          return BINARY;
        else throw new IllegalArgumentException("Unsupported data type '" + code + "'");
    }
}
