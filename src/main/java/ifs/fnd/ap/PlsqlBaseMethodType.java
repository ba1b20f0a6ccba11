/*
 * Describes the PL/SQL base operations NEW, MODIFY and REMOVE, each an anonymous subclass, and the
 * private constructor leaves these three as the only instances. PlsqlBaseMethodCommand calls
 * createCommand while it is constructed, to set the statement text and declare bind variables. It
 * then calls afterExecute from processCommandRecord, once the server's values have been
 * unmarshalled into those bind variables. Both hooks read the command's associated record.
 */
package ifs.fnd.ap;

/**
 * PL/SQL base methods, e.g. _New, _Modify etc.
 *
 * @see PlsqlBaseMethodCommand
 */
public abstract class PlsqlBaseMethodType{
   
   private String name;
   private String defaultMethodName;

   private PlsqlBaseMethodType( String name, String defaultMethodName ){
      this.name              = name;
      this.defaultMethodName = defaultMethodName;
   }

   abstract void afterExecute( PlsqlBaseMethodCommand cmd );
   /**
    * Called from PlsqlBaseMethodCommand.init after the record and action are stored, which is why
    * implementations can read them from cmd; the text given to setCommandText has no trailing
    * semicolon, so it gets one and is wrapped in BEGIN ... END;.
    */
   abstract void createCommand( PlsqlBaseMethodCommand cmd, String packageName, String methodName, PlsqlBaseMethodAction action );

   public String getDefaultMethodName(){
      return defaultMethodName;
   }

   public String toString(){
      return name;
   }

   public static final PlsqlBaseMethodType
   NEW     = new PlsqlBaseMethodType("New"   , "NEW__"   ) {
      // Only a DO run creates the row, so only then are the returned OBJID and OBJVERSION copied
      // into the associated record.
      void afterExecute(PlsqlBaseMethodCommand cmd){
         if( cmd.getAction() == PlsqlBaseMethodAction.DO ){
            Record    vars = cmd.getBindVariables();
            Record    data = cmd.getAssociatedRecord();
            data.add("OBJID"     , vars.find("OBJID"     ).getString());
            data.add("OBJVERSION", vars.find("OBJVERSION").getString());
         }
      }
      void createCommand(PlsqlBaseMethodCommand cmd, String packageName, String methodName, PlsqlBaseMethodAction action){
         // Accepts any action, PREPARE included; for package P and DO this builds P.NEW__(:INFO_,
         // :OBJID, :OBJVERSION, :ATTR, 'DO').
         cmd.setCommandText(packageName+"."+methodName+"(:INFO_, :OBJID, :OBJVERSION, :ATTR, '"+action.getAction()+"')");
         Record vars = cmd.getBindVariables();
         vars.add("INFO_"     , "", DataType.TEXT     ).setBindVariableDirection(BindVariableDirection.OUT);
         vars.add("OBJID"     , "", DataType.TEXT     ).setBindVariableDirection(BindVariableDirection.OUT);
         vars.add("OBJVERSION", "", DataType.TEXT     ).setBindVariableDirection(BindVariableDirection.OUT);
         vars.addAggregate("ATTR", cmd.getAssociatedRecord()).setBindVariableDirection(BindVariableDirection.IN_OUT);
      }
   },
   MODIFY  = new PlsqlBaseMethodType("Modify", "MODIFY__") {
      void afterExecute(PlsqlBaseMethodCommand cmd){
         if( cmd.getAction() == PlsqlBaseMethodAction.DO ){
            Record    vars = cmd.getBindVariables();
            Record    data = vars.find("ATTR").getAggregate();
            // After DO, the OBJVERSION value returned by the server overwrites the OBJVERSION
            // member of the ATTR aggregate.
            data.find("OBJVERSION").setValue(vars.find("OBJVERSION").getString());
         }
      }
      void createCommand(PlsqlBaseMethodCommand cmd, String packageName, String methodName, PlsqlBaseMethodAction action){
         // Only CHECK and DO pass; PREPARE throws before any text or bind variable is set.
         if( action != PlsqlBaseMethodAction.CHECK && action != PlsqlBaseMethodAction.DO )
            throw new IllegalArgumentException("Invalid base method action for Modify base method. Only actions 'Check' and 'Do' are allowed");
         cmd.setCommandText(packageName+"."+methodName+"(:INFO_, :OBJID, :OBJVERSION, :ATTR, '"+action.getAction()+"')");
         Record    vars = cmd.getBindVariables();
         Record    data = cmd.getAssociatedRecord();
         vars.add("INFO_"     , ""                     , DataType.TEXT     ).setBindVariableDirection(BindVariableDirection.OUT);
         // The record must already hold OBJID and OBJVERSION members; OBJVERSION is IN_OUT so the
         // version the server returns is available to afterExecute.
         vars.add("OBJID"     , data.find("OBJID"     ).getString(), DataType.TEXT     ).setBindVariableDirection(BindVariableDirection.IN);
         vars.add("OBJVERSION", data.find("OBJVERSION").getString(), DataType.TEXT     ).setBindVariableDirection(BindVariableDirection.IN_OUT);
         vars.addAggregate("ATTR", data).setBindVariableDirection(BindVariableDirection.IN_OUT);
      }
   },
   REMOVE  = new PlsqlBaseMethodType("Remove", "REMOVE__") {
      // Nothing to copy back, because REMOVE binds no ATTR and passes OBJID and OBJVERSION as IN
      // only.
      void afterExecute(PlsqlBaseMethodCommand cmd){}
      void createCommand(PlsqlBaseMethodCommand cmd, String packageName, String methodName, PlsqlBaseMethodAction action){
         if( action != PlsqlBaseMethodAction.CHECK && action != PlsqlBaseMethodAction.DO )
            throw new IllegalArgumentException("Invalid base method action for Remove base method. Only actions 'Check' and 'Do' are allowed");
         cmd.setCommandText(packageName+"."+methodName+"(:INFO_, :OBJID, :OBJVERSION, '"+action.getAction()+"')");
         Record    vars = cmd.getBindVariables();
         Record    data = cmd.getAssociatedRecord();
         vars.add("INFO_"     , ""                     , DataType.TEXT     ).setBindVariableDirection(BindVariableDirection.OUT);
         vars.add("OBJID"     , data.find("OBJID"     ).getString(), DataType.TEXT     ).setBindVariableDirection(BindVariableDirection.IN );
         vars.add("OBJVERSION", data.find("OBJVERSION").getString(), DataType.TEXT     ).setBindVariableDirection(BindVariableDirection.IN );
      }
   };

}// end class PlsqlBaseMethodType
