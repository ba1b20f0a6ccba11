package ifs.fnd.ap;

/**
* Represents an entry in a call routing table.
*/
public final class CallRoute 
{
    /**
     * The no-arg constructor sets both fields to "" so toString and name lookups in
     * CallRouteCollection do not meet null.
     */
    private String interfaceName;
    private String connectionString;

    /**
    * Constructor.
    */
    public CallRoute() {this("", "");}

    /**
    * Constructor.
    * @param interfaceName Interface name
    * @param connectionString Connection string
    */
    public CallRoute(String interfaceName, String connectionString) {setInterfaceName(interfaceName); setConnectionString(connectionString);}

    /**
    * Returns the connection string for this interface.
    * @return Connection string
    */
    public String getConnectionString() {return connectionString;}

    /**
    * Returns the interface name.
    * @return Interface name
    */
    public String getInterfaceName() {return interfaceName;}

    /**
    * Returns the LB group, which is the connection string.
    * @return LB group        
    */
    public String getLbGroup() {return getConnectionString();}

    /**
    * Sets the connection string.
    * @param connectionString Connection string
    */
    public void setConnectionString(String connectionString) {this.connectionString = connectionString;}

    /**
    * Sets the interface name.
    * @param interfaceName Interface name
    */
    public void setInterfaceName(String interfaceName) {this.interfaceName = interfaceName;}

    /**
    * Sets the LB group, which is the connection string.
    * @param lbGroup LB group
    */
    public void setLbGroup(String lbGroup) {setConnectionString(lbGroup);}

    /**
    * Returns a string presentation of this route.
    * @return String presentation         
    */
    @Override
    public String toString() {return toString("");}
    
    /**
     * Padding is prefixed once, e.g. toString("  ") on route X to conn gives "  X->conn".
     */
    String toString(String padding)
    {
        StringBuilder result = new StringBuilder(padding);
        result.append(interfaceName);
        result.append("->");
        result.append(connectionString);
        return result.toString();
    }
}
