package ifs.fnd.ap;

/**
 * Used when executing PL/SQL base method commands.
 *
 * @see PlsqlBaseMethodType
 * @see PlsqlBaseMethodCommand
 */
public final class PlsqlBaseMethodAction {
   private String name;
   private String action;

   /**
    * The name is the display text from toString. The action is the literal placed as the last
    * argument of the generated call.
    */
   private PlsqlBaseMethodAction( String name, String action ){
      this.name   = name;
      this.action = action;
   }

   String getAction(){
      return action;
   }

   public String toString(){
      return name;
   }

   /**
    * MODIFY and REMOVE reject PREPARE; only NEW accepts it.
    */
   public static final PlsqlBaseMethodAction
   CHECK   = new PlsqlBaseMethodAction("Check"  , "CHECK"),
   DO      = new PlsqlBaseMethodAction("Do"     , "DO"),
   PREPARE = new PlsqlBaseMethodAction("Prepare", "PREPARE");
}// end class PlsqlBaseMethodAction
