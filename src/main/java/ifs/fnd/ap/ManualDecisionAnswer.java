/*
 * Fixed set of eight answer constants in typesafe-enum style: the private constructor allows no
 * other instances, so answers can be compared with ==. Each constant's text is both what toString
 * returns and what getAnswer matches when turning a text value back into the constant.
 */
package ifs.fnd.ap;

public final class ManualDecisionAnswer{


   private int    internal;
   private String desc;

   private ManualDecisionAnswer( int value, String description ){
      internal = value;
      desc     = description;
   }

   public static final ManualDecisionAnswer YES             = new ManualDecisionAnswer(1, "YES");
   public static final ManualDecisionAnswer NO              = new ManualDecisionAnswer(2, "NO");
   public static final ManualDecisionAnswer YES_TO_ALL      = new ManualDecisionAnswer(3, "YESTOALL");
   public static final ManualDecisionAnswer NO_TO_ALL       = new ManualDecisionAnswer(4, "NOTOALL");
   public static final ManualDecisionAnswer CONTINUE        = new ManualDecisionAnswer(5, "CONTINUE");
   public static final ManualDecisionAnswer NO_ANSWER        = new ManualDecisionAnswer(6, "NOANSWER");
    public static final ManualDecisionAnswer CANCEL           = new ManualDecisionAnswer(7, "CANCEL");
    public static final ManualDecisionAnswer REAUTHENTICATE   = new ManualDecisionAnswer(8, "REAUTHENTICATE");

   /**
    * Matches the text exactly and case-sensitively, so "YESTOALL" gives YES_TO_ALL; null gives
    * null, while any unmatched text such as "yes" falls back to NO_ANSWER.
    */
   static ManualDecisionAnswer getAnswer(String ans)
   {
      if (ans == null)
	     return null;

      if("YES".equals(ans))
         return ManualDecisionAnswer.YES;
      if("NO".equals(ans))
         return ManualDecisionAnswer.NO;
      if("YESTOALL".equals(ans))
         return ManualDecisionAnswer.YES_TO_ALL;
      if("NOTOALL".equals(ans))
         return ManualDecisionAnswer.NO_TO_ALL;
      if("CONTINUE".equals(ans))
         return ManualDecisionAnswer.CONTINUE;
      if("NOANSWER".equals(ans))
         return ManualDecisionAnswer.NO_ANSWER;
      if("CANCEL".equals(ans))
          return ManualDecisionAnswer.CANCEL;
       if("REAUTHENTICATE".equals(ans))
           return ManualDecisionAnswer.REAUTHENTICATE;
      return ManualDecisionAnswer.NO_ANSWER;
   }

   /**
    * Returns the same text getAnswer matches, so getAnswer(a.toString()) returns a for each of the
    * eight constants.
    */
   public String toString(){
      return desc;
   }
}
