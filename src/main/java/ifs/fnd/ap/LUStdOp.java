/*
 * Provides a fixed set of standard operation constants; the private constructor allows only the
 * three instances declared here, and toString returns each one's name.
 */
package ifs.fnd.ap;

public final class LUStdOp
{
   private LUStdOp(final String name)
   {
      this.name = name;
   }

   public String toString()
   {
      return name;
   }

   private String name;

   //Standard LU Operations
   public static final LUStdOp NEW    = new LUStdOp("New");
   public static final LUStdOp MODIFY = new LUStdOp("Modifiy");
   public static final LUStdOp REMOVE = new LUStdOp("Remove");
}
