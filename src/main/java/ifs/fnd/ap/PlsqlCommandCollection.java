package ifs.fnd.ap;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the data for a batch of PL/SQL command calls. The execute() method
 * will forward each contained command to a Server instance for execution.
 */
public final class PlsqlCommandCollection{
   /**
    * List order matters, because the server response array is matched back by index.
    */
   private List<PlsqlCommand> commands = new ArrayList<PlsqlCommand>();
   private Server             srv;

   /**
    * Creates an empty collection.
    * Must be assigned a Server before used.
    *
    * @see #PlsqlCommandCollection
    */
   public PlsqlCommandCollection(){
      ;
   }

   /**
    * Creates an empty collection for the given server.
    * Convenience constructor.
    *
    * @param srv The server to which the instances are to be forwarded.
    * @see #PlsqlCommandCollection
    */
   public PlsqlCommandCollection( Server srv ){
      this.srv = srv;
   }

   /**
    *  Adds a PL/SQL command instance to this collection.
    *
    * @param cmd The command to add.
    */
   public void add( PlsqlCommand cmd ){
      // No check for null or duplicates. A command added twice is sent twice and processes two
      // results.
      commands.add(cmd);
   }

   /**
    * Removes all PL/SQL command instances from this collection.
    */
   public void clear(){
      commands.clear();
   }

   /**
    * Sends all commands and their bind variables to Server for execution.
    * Any bind variables returned by Server are stored in the correct place afterwards.
    *
    * @throws IllegalStateException if no Server is associated with this
    *                               collection.
    * @throws APException           if error occurs
    */
   public void execute() throws APException{
      if( srv == null )
         throw new IllegalStateException("Missing Server object in PlsqlCommandCollection");

      // One PLSQL_INVOCATION record with a COMMANDS array, holding one COMMAND entry per command
      // in list order.
      Record plsqlInvocation = new Record("PLSQL_INVOCATION");
      RecordCollection plCmds = plsqlInvocation.addArray("COMMANDS");

      // An empty collection still sends an invocation with an empty array.
      for( int i = 0; i < size(); i++ )
         get(i).createCommandRecord(plCmds.add("COMMAND"));

      // The whole batch goes to the server in one invoke call, and the variable is replaced by the
      // response.
      plsqlInvocation = srv.invoke("AccessPlsql","Invoke",plsqlInvocation);
      plCmds = plsqlInvocation.find("COMMANDS").getArray();
      // The i-th returned record is processed by the i-th command. This relies on the response
      // keeping the count and order of the request.
      for( int i = 0; i < size(); i++ )
         get(i).processCommandRecord(plCmds.get(i));
   }

   /**
    * Retrieves a certain PlsqlCommand object from the collection.
    *
    * @param index Which object to retrieve.
    * @return The wanted PlsqlCommand object.
    */
   public PlsqlCommand get( int index ){
      return commands.get(index);
   }

   /**
    * @return The Server object where this command collection is intended to be sent.
    */
   public Server getServer(){
      return srv;
   }

   /**
    * Removes a certain PlsqlCommand object from the collection.
    *
    * @param index Which object to remove.
    * @return The wanted PlsqlCommand object that was removed.
    */
   public PlsqlCommand remove( int index ){
      return commands.remove(index);
   }

   /**
    * Sets the Server object that this collection of PL/SQL commands is destined for.
    *
    * @param srv The Server object.
    */
   public void setServer( Server srv ){
      this.srv = srv;
   }

   /**
    * @return The number of PlsqlCommand objects in the collection.
    */
   public int size(){
      return commands.size();
   }

   /**
    * Gets a string representation of each PlsqlCommand object in the collection.
    */
   public String toString(){
      StringBuilder s = new StringBuilder();
      s.append('{');
      for( int i = 0; i < size(); i++ ){
         s.append('[').
           append(get(i)).
           append(']');
         // A space goes only between entries. For example, two commands give "{[a] [b]}".
         if( i < size() - 1 )
            s.append(' ');
      }
      s.append('}');
      return s.toString();
   }
}
