package ifs.fnd.ap;

/**
 * This is a callback interface and should be implemented by the consumer.
 */
public interface ManualDecisionListener {
   /**
    * Called when a manual decision is requested.
    * @param decision is the question the user must answer.
    */
   void manualDecisionRequested(ManualDecision decision);

}
