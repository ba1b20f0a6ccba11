package ifs.fnd.ap;

/**
* Body type constants.
*/
public final class BodyType 
{
    private String name;

    /**
    * Constructor.
    * @param name Name of body type
    */
    private BodyType(String name) {this.name = name;} 

    /**
    * Returns the BodyType with the specified value. Internal use only.
    */
    static BodyType getInstance(String value)
    {
        // null gives null. "buf" and "xml" match in any case; anything else throws
        // IllegalArgumentException.
        if (value == null)           return null;
        else if (value.equalsIgnoreCase("BUF")) return BUF;
        else if (value.equalsIgnoreCase("XML")) return XML;
        else                                    throw new IllegalArgumentException("Unsupported body type '" + value + "'");
    }

    /**
    * Returns the name.
    */
    @Override
    public String toString() {return name;}

    /**
    * Body type buffer.
    */
    public static final BodyType BUF = new BodyType("BUF"); 

    /**
    * Body type XML.
    */
    public static final BodyType XML = new BodyType("XML");
}
