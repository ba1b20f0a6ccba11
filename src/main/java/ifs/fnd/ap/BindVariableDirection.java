package ifs.fnd.ap;

/**
* Bind variable direction constants.
*/
public final class BindVariableDirection 
{
    private String name;

    /**
    * Constructor.
    * @param name Name of direction
    */
    private BindVariableDirection(String name) {this.name = name;} 

    /**
    * Returns the BindVariableDirection with the specified value. Internal use only.
    */
    static BindVariableDirection getInstance(String value)
    {
        // null gives null rather than an exception. Matching ignores case, so "in_out" returns
        // IN_OUT; any other value throws.
        if (value == null)        return null;
        else if (value.equalsIgnoreCase("IN"))      return IN;
        else if (value.equalsIgnoreCase("OUT"))     return OUT;
        else if (value.equalsIgnoreCase("IN_OUT"))  return IN_OUT;
        else throw new IllegalArgumentException("Unsupported bind variable direction '" + value + "'");
    }

    /**
    * Returns the name.
    */
    @Override
    public String toString() {return name;}

    /**
    * IN bind variable.
    */
    public static final BindVariableDirection IN = new BindVariableDirection("IN"); 

    /**
    * OUT bind variable.
    */
    public static final BindVariableDirection OUT = new BindVariableDirection("OUT");

    /**
    * IN OUT bind variable.
    */
    public static final BindVariableDirection IN_OUT = new BindVariableDirection("IN_OUT");
}
