package ifs.fnd.ap;

/**
 * Thrown when manual decisions has to made.
 * @see ManualDecision
 * @see ManualDecisionCollection
 */
public class ManualDecisionException extends APException {
   private ManualDecisionCollection decisions;

   /**
    * The collection is stored as given and may be null. getDecisions returns the same instance.
    */
   public ManualDecisionException(String msg, ManualDecisionCollection decisions){
      super(msg, ErrorType.MANUAL_DECISION);
      this.decisions = decisions;
   }

   public ManualDecisionCollection getDecisions(){
      return decisions;
   }

}
