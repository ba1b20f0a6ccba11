/*
 * Fixed set of five question-type constants; the private constructor allows no other instances, so
 * identity comparison works. getQuestionType turns a text value back into the constant whose
 * toString equals it.
 */
package ifs.fnd.ap;

public final class ManualDecisionQuestionType{


   private int    internal;
   private String desc;

   private ManualDecisionQuestionType( int value, String description ){
      internal = value;
      desc     = description;
   }

   public static final ManualDecisionQuestionType YES_NO             = new ManualDecisionQuestionType(1, "YES_NO");
   public static final ManualDecisionQuestionType YES_NO_YESTOALL    = new ManualDecisionQuestionType(2, "YES_NO_YESTOALL");
   public static final ManualDecisionQuestionType YES_NO_NOTOALL     = new ManualDecisionQuestionType(3, "YES_NO_NOTOALL");
   public static final ManualDecisionQuestionType CONTINUE           = new ManualDecisionQuestionType(4, "CONTINUE");
   public static final ManualDecisionQuestionType REAUTHENTICATE     = new ManualDecisionQuestionType(5, "REAUTHENTICATE");

   /**
    * Matches the text exactly and case-sensitively, so "YES_NO_NOTOALL" gives YES_NO_NOTOALL.
    */
   static ManualDecisionQuestionType getQuestionType(String type)
   {
      if (type == null)
	     return null;

      if("YES_NO".equals(type))
         return ManualDecisionQuestionType.YES_NO;
      if("YES_NO_YESTOALL".equals(type))
         return ManualDecisionQuestionType.YES_NO_YESTOALL;
      if("YES_NO_NOTOALL".equals(type))
         return ManualDecisionQuestionType.YES_NO_NOTOALL;
      if("CONTINUE".equals(type))
         return ManualDecisionQuestionType.CONTINUE;
      if("REAUTHENTICATE".equals(type))
         return ManualDecisionQuestionType.REAUTHENTICATE;
      
      // Unlike ManualDecisionAnswer.getAnswer, unmatched text gives null rather than a fallback
      // constant, so callers get null for both null and unknown input.
      return null;
   }

   public String toString(){
      return desc;
   }
}
