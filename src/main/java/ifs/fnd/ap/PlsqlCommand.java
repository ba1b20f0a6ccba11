package ifs.fnd.ap;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.Item;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.buffer.StandardBufferFormatter;
import ifs.fnd.service.FndException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * Command object to hold the information needed for one PL/SQL command.
 * Add more than one instance to a collection to batch commands.
 *
 * @see PlsqlCommandCollection
 */
public class PlsqlCommand{

   /**
    * Command text of the PL/SQL statement.
    */
   protected String commandText;
   /**
    * The server that this command is destined for.
    */
   protected Server srv;
   /**
    * Bind variables that this instance maintains.
    */
   protected Record bindVariables = new Record();

   /**
    * No server and no text. execute throws IllegalStateException until a server is set.
    */
   public PlsqlCommand(){
      ;
   }

   /**
    * Creates an empty command.  The command must be set before it is executed.
    *
    * @param srv Server to which the PL/SQL call is to be directed.
    * @see #setCommandText(String)
    */
   public PlsqlCommand( Server srv ){
      this.srv = srv;
   }

   /**
    * No server is set, so setServer must be called before execute.
    */
   public PlsqlCommand( String cmd ){
      setCommandText(cmd);
   }

   /**
    * Creates a command instance from a string with a procedure call.
    *
    * @param srv Server to which the PL/SQL call is to be directed.
    * @param cmd The command that is to be executed.
    * @see #setCommandText(String)
    */
   public PlsqlCommand( Server srv, String cmd ){
      this.srv = srv;
      setCommandText(cmd);
   }

   /**
    * Makes sure that the command is correctly instantiated for execution. Unless the command
    * starts with SELECT, BEGIN or DECLARE, a missing trailing semicolon is added and the
    * command is wrapped in BEGIN ... END;.
    */
   private void checkSql(){
      // A null command text throws NullPointerException here.
      StringBuilder bstmt = new StringBuilder(commandText.trim());

      // A case-insensitive prefix test. Text starting with SELECT, BEGIN or DECLARE is kept as it
      // is, apart from trimming.
      if(!(bstmt.toString().regionMatches(true, 0, "SELECT", 0, 6)) &&
         !(bstmt.toString().regionMatches(true, 0, "BEGIN", 0, 5))  &&
         !(bstmt.toString().regionMatches(true, 0, "DECLARE", 0, 7))){

          if(!(bstmt.toString().endsWith(";")))
             bstmt.append(";");
             // Wrapping runs for every other statement, not only when the semicolon was missing.
             // For example, "X_API.Y(:A)" becomes "BEGIN X_API.Y(:A); END;".
             bstmt.insert(0,"BEGIN ");
             bstmt.append(" END;");


      }
      commandText = bstmt.toString();
   }

   protected void createCommandRecord( Record cmd ) throws APException{
      cmd.add("STATEMENT", commandText, DataType.ALPHA);
      // With no bind variables a null byte array is sent, so the BIND_VARIABLES member is always
      // present.
      if( bindVariables.getAttributes().size() > 0 )
         cmd.add("BIND_VARIABLES", marshalBindVariables());
      else
         cmd.add("BIND_VARIABLES", (byte[])null);
   }

   /**
    * Executes the PL/SQL call on Server and fills OUT arguments
    * with their returned value.
    *
    * @throws IllegalStateException if no Server is associated with this
    *                               instance.
    */
   public void execute() throws APException {
      if( srv == null )
         throw new IllegalStateException("Missing Server object in PlsqlCommand");

      // A single command goes through the same path as a batch of one.
      PlsqlCommandCollection cmds = new PlsqlCommandCollection(srv);
      cmds.add(this);
      cmds.execute();
   }

   /**
    * Gets all bind variables in use.
    *
    * @return Record containing RecordAttributes holding bind variables.
    */
   public Record getBindVariables(){
      // Returns the live record, so attributes added here are marshalled on execute.
      return bindVariables;
   }

   public String getCommandText(){
      return commandText;
   }

   /**
    * @return The Server object this PLSQL command is destined to use. Can be <code>null</code>.
    */
   public Server getServer(){
      return srv;
   }

   /**
    * Marshalls the bind variables into a Buffer formatted byte array.
    *
    * @throws APException on error while building the bind variable record.
    * @return The bind variable table transformed into a binary array.
    */
   private byte[] marshalBindVariables() throws APException{
      try{
         Buffer bvBuf = new StandardBuffer();
         Iterator itr = bindVariables.iterator();
         while( itr.hasNext() ){
            RecordAttribute bvRa = (RecordAttribute)itr.next();
            Item        bvItem = null;
            // Only these scalar types pass through formatToItem. An aggregate becomes an attribute
            // string item of type "T". Any other type throws an unchecked
            // IllegalArgumentException, which is not wrapped in APException.
            if( bvRa.getDataType() == DataType.TEXT      ||
                bvRa.getDataType() == DataType.LONG_TEXT ||
                bvRa.getDataType() == DataType.BINARY    ||
                bvRa.getDataType() == DataType.FLOAT     ||
                bvRa.getDataType() == DataType.TIMESTAMP ||
                bvRa.getDataType() == DataType.DECIMAL   )
               bvItem = bvRa.formatToItem();
            else if( bvRa.getDataType() == DataType.AGGREGATE ){
               AttributeString attrStr = new AttributeString();
               attrStr.setFromRecord(bvRa.getAggregate());
               bvItem = new Item(bvRa.getNameOf());
               bvItem.setType("T");
               bvItem.setValue(attrStr);
            }
            else
               throw new IllegalArgumentException("The data type of attribute string item '"+bvRa.getNameOf()+"' is not supported for PL/SQL Access");

            // The direction text becomes the item status. With a null direction the status stays
            // unset.
            if( bvRa.getBindVariableDirection() != null )
               bvItem.setStatus(bvRa.getBindVariableDirection().toString());
            bvBuf.addItem(bvItem);
         }
         try{
            // UTF-8 is always present in Java, so the fallback is not reached. The decoding in
            // unmarshalBindVariables must use the same charset.
            return new StandardBufferFormatter().format(bvBuf).getBytes("UTF-8");
         }catch( UnsupportedEncodingException e ){
            return new StandardBufferFormatter().format(bvBuf).getBytes();
         }
      }catch( FndException ex ){
         throw new APException(ex.getMessage(), ErrorType.FND_EX, ex);
      }
   }

   protected void processCommandRecord( Record cmd ) throws APException {
      RecordAttribute ra;
      // If the member is missing or has no value, the bind variables keep their current values.
      if( (ra = cmd.find("BIND_VARIABLES")) != null && ra.hasValue() )
         unmarshalBindVariables(ra.getBinary().getData());
   }

   /**
    * Sets the procedure to be called.
    * Can be a string with or without "BEGIN" and "END".
    *
    * @param cmd The procedure to be called.
    */
   public void setCommandText( String cmd ){
      commandText = cmd;
      checkSql();
   }

   /**
    * Sets the Server object that this PL/SQL command is destined for.
    *
    * @param srv The Server object.
    */
   public void setServer( Server srv ){
      this.srv = srv;
   }

   public String toString(){
      return commandText;
   }

   private void unmarshalBindVariables(byte[] data) throws APException{
      try{
         Buffer bvBuf = new StandardBuffer();
         try{
            new StandardBufferFormatter().parse(new String(data, "UTF-8"), bvBuf);
         }catch( UnsupportedEncodingException e ){
            new StandardBufferFormatter().parse(new String(data), bvBuf);
         }
         Iterator itr = bindVariables.iterator();
         while( itr.hasNext() ){
            RecordAttribute bvRa   = (RecordAttribute)itr.next();
            // Only OUT and IN_OUT variables are read back. IN variables and those with a null
            // direction are skipped.
            if( bvRa.getBindVariableDirection() != BindVariableDirection.OUT &&
                bvRa.getBindVariableDirection() != BindVariableDirection.IN_OUT )
               continue;
            // Matched by name, so the returned items need not be in the same order.
            Item        bvItem = bvBuf.findItem(bvRa.getNameOf());

            if( bvRa.getDataType() == DataType.TEXT ){
               // A null value is set as a null string rather than read through getString.
               if( bvItem.getValue() != null )
                  bvRa.setValue(bvItem.getString());
               else
                  bvRa.setValue((String)null);

            }
            else if( bvRa.getDataType() == DataType.BINARY ){
               // The type tag selects the decoding: "R.B64" means Base64, "R.HEX" or a bare "R"
               // means hex. Any other tag is set as plain text.
               String sType  = bvItem.getType();
               String sValue = bvItem.getString();
               if( sType != null && sType.equals("R.B64") )
                  bvRa.setValueNoDirty(new Bytedata(sValue, Bytedata.ENC_B64), false);
               else if( sType != null && (sType.equals("R.HEX") || sType.equals("R")) )
                  bvRa.setValueNoDirty(new Bytedata(sValue, Bytedata.ENC_HEX), false);
               else
                  bvRa.setValue(bvItem.getString());
            }
            else if( bvRa.getDataType() == DataType.AGGREGATE ){
               AttributeString attrStr = new AttributeString();
               // A null value leaves the attribute string empty, but putToRecord still runs.
               if( bvItem.getValue() != null )
                  attrStr.parse(bvItem.getString());
               // Writes the parsed values into the aggregate record. For base method commands this
               // is the caller's associated record.
               attrStr.putToRecord(bvRa.getAggregate());
            }
            else
               bvRa.setValue(bvItem.getString());
         }
      }catch( FndException ex ){
         throw new APException(ex.getMessage(), ErrorType.FND_EX, ex);
      }catch( IOException ex ){
         throw new APException(ex.getMessage(), ErrorType.IO_EX, ex);
      }

   }
}
