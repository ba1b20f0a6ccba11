package ifs.fnd.ap;

/**
 * Command object to hold the information needed for calling PL/SQL base methods, e.g. _New, _Modify etc.
 *
 * @see PlsqlBaseMethodType
 * @see PlsqlBaseMethodAction
 */
public final class PlsqlBaseMethodCommand extends PlsqlCommand{
   
   private PlsqlBaseMethodType   baseMethodType;
   private PlsqlBaseMethodAction action;
   private Record                associatedRecord = null;

   /**
    * Creates a command object that will execute the base method operation when the command is executed.
    * The method name is obtained from {@link PlsqlBaseMethodType#getDefaultMethodName()}.
    *
    * Call either {@link ifs.fnd.ap.PlsqlCommand#execute()} or {@link PlsqlCommandCollection#execute()}
    * to execute the command on IFS Application Server.
    *
    * @param srv                server to which the PL/SQL call is to be directed.
    *
    * @param baseMethodType     the type of base method operation.
    *
    * @param packageName        the package name; <code>&amp;AO.</code> is prepended if missing.
    *
    * @param record             a record containing regular column members. If 
    *                           <code>action == {@link PlsqlBaseMethodAction#DO}</code>
    *                           the <code>OBJID</code> and <code>OBJVERSION</code> members will be set afterwards to
    *                           the record.
    *
    * @param action             see
    *                           {@link ifs.fnd.ap.PlsqlBaseMethodAction#CHECK PlsqlBaseMethodAction.CHECK} and
    *                           {@link ifs.fnd.ap.PlsqlBaseMethodAction#DO PlsqlBaseMethodAction.DO}
    *
    * @throws IllegalArgumentException if the action is not allowed for the base method type
    *
    * @see #PlsqlBaseMethodCommand(Server,PlsqlBaseMethodType,String,String,Record,PlsqlBaseMethodAction)
    */
   public PlsqlBaseMethodCommand( Server srv, PlsqlBaseMethodType baseMethodType, String packageName, Record record, PlsqlBaseMethodAction action ){
      super(srv);
      // baseMethodType is dereferenced here, so a null type throws NullPointerException before
      // init runs.
      init(baseMethodType, packageName, baseMethodType.getDefaultMethodName(), record, action);
   }

   /** Same as
    * {@link #PlsqlBaseMethodCommand(Server,PlsqlBaseMethodType,String,Record,PlsqlBaseMethodAction) this} constructor with the difference that the method name is specified
    *  instead of being obtained from the {@link PlsqlBaseMethodType#getDefaultMethodName()}.
    *
    * @see #PlsqlBaseMethodCommand(Server,PlsqlBaseMethodType,String,Record,PlsqlBaseMethodAction)
    */
   public PlsqlBaseMethodCommand( Server srv, PlsqlBaseMethodType baseMethodType, String packageName, String methodName, Record record, PlsqlBaseMethodAction action ){
      super(srv);
      init(baseMethodType, packageName,methodName, record, action);
   }
   /**
    * The fields must be set before createCommand, because the type reads the record and action
    * back through this command's getters.
    */
   private void init(PlsqlBaseMethodType baseMethodType, String packageName, String methodName, Record record, PlsqlBaseMethodAction action){
      this.baseMethodType = baseMethodType;
      associatedRecord    = record;
      this.action         = action;
      // For example, "CUSTOMER_API" becomes "&AO.CUSTOMER_API". A null packageName throws
      // NullPointerException.
      if( !packageName.startsWith("&AO.") )
         packageName = "&AO." + packageName;
      baseMethodType.createCommand(this, packageName, methodName, action);
   }

   PlsqlBaseMethodAction getAction(){
      return action;
   }

   Record getAssociatedRecord(){
      return associatedRecord;
   }

   /**
    * Order matters: super first unmarshals OUT values into the bind variables, afterExecute then
    * reads them. setQueried runs only after DO, and only when a record is present.
    */
   protected void processCommandRecord( Record cmd ) throws APException{
      super.processCommandRecord(cmd);
      baseMethodType.afterExecute(this);
      if( action == PlsqlBaseMethodAction.DO && associatedRecord != null )
         associatedRecord.setQueried();
   }

}// end class PlsqlBaseMethodCommand
