/*
 * Fixed set of four constants whose only state is the display name toString returns; the private
 * constructor allows no other instances.
 */
package ifs.fnd.ap;

public final class Performance{


   private String name;

   private Performance( String n ){
      name = n;
   }

   public String toString(){
      return name;
   }

   public static final Performance
      EXCELLENT     = new Performance("Excellent"),
      OK            = new Performance("Ok"),
      QUESTIONSABLE = new Performance("Questionable"),
      VERY_BAD      = new Performance("Very bad");


}
