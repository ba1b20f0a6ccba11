package ifs.fnd.ap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* Represents a collection of call routes.
*/
public final class CallRouteCollection 
{
    /**
     * add keeps interface names unique: at most one route per name.
     */
    private List<CallRoute> routingTable;

    /**
    * Constructor.
    */
    public CallRouteCollection() {routingTable = new ArrayList<CallRoute>();}
    
    /**
    * Constructor, performs a shallow copy (copies all lines to a new collection).
    * @param c Call route collection
    */
    public CallRouteCollection(CallRouteCollection c) {routingTable = new ArrayList<CallRoute>(c.routingTable);}
    
    /**
    * Adds a route.
    * @param cr Route
    * @return <code>true</code> if the route was added
    */
    public boolean add(CallRoute cr)
    {
        // Duplicates are rejected by name: the first route wins and is not replaced. Passing null
        // throws NullPointerException here.
        if (exists(cr.getInterfaceName())) return false;
        return routingTable.add(cr);
    }
    
    /**
    * Adds a route.
    * @param interfaceName Interface name
    * @param connectionString Connection string
    * @return Route
    */
    public CallRoute addRoute(String interfaceName, String connectionString)
    {
        CallRoute cr = new CallRoute(interfaceName, connectionString);
        // add's result is ignored. If the name already exists, the returned route is not part of
        // this collection.
        add(cr);
        return cr;
    }
    
    /**
    * Removes all entries.
    */
    public void clear() {routingTable.clear();}

    /**
    * Checks to see if an interface name exists in this collection.
    * @param interfaceName Interface name
    * @return True if exists, false otherwise
    */
    public boolean exists(String interfaceName)
    {
        Iterator<CallRoute> itr = iterator();
        while (itr.hasNext())
            if (itr.next().getInterfaceName().equals(interfaceName)) return true;
        return false;
    }
    
    /**
    * Returns a route.
    * @param index The index of the line
    * @return Route
    */
    public CallRoute get(int index) {return routingTable.get(index);}

    /**
    * Checks if empty.
    * @return Result of check         
    */
    public boolean isEmpty() {return routingTable.isEmpty();}
    
    /**
    * Returns an iterator over the collection.
    * @return Iterator         
    */
    public Iterator<CallRoute> iterator() {return routingTable.iterator();}
    
    /**
    * Removes a route.
    * @param cr Route
    * @return <code>true</code> if removed
    */
    public boolean remove(CallRoute cr) {return routingTable.remove(cr);}
    
    /**
    * Returns the size.
    * @return Size
    */
    public int size() {return routingTable.size();}
    
    /**
    * Returns a string presentation of all routes.
    * @return String presentation         
    */
    @Override
    public String toString() {return toString("");}
    
    /**
     * Padding applies only before "{"; entries are added without it, e.g. "  {A->x,B->y}".
     */
    String toString(String padding)
    {
        StringBuilder result = new StringBuilder(padding);
        result.append("{");
        Iterator<CallRoute> itr = iterator();
        while (itr.hasNext())
        {
            result.append(itr.next().toString());
            if (itr.hasNext()) result.append(",");
        }
        result.append("}");
        return result.toString();
    }
}
