package ifs.fnd.ap;

/**
 * <code>TraceCategory</code> type-safe class representing categories of tracing.
 *
 */
public final class TraceCategory
{
   private String name;
   /**
    * The index into Trace's category array. Each constant needs a distinct value within 0..4.
    */
   private int internal;

   //Constructor
   private TraceCategory( String s, int i )
   {
      // The constructor is private, so only the five constants below exist, and they can be
      // compared by identity.
      name = s;
      internal = i;
   }

   /**
    * Returns the internal index of this category.
    *
    * @return the internal index of this category.
    */
   int getInternal()
   {
      return internal;
   }

   /**
    * Returns a string representation of this trace category.
    * @return a string representation of this trace category.
    */
   @Override
   public String toString()
   {
      return name;
   }

   /** Trace the IFS Application Server call sequence.*/
   public static final TraceCategory CALL_SEQUENCE       = new TraceCategory("Call sequence",0);
   /** Trace database access.*/
   public static final TraceCategory DB_ACCESS           = new TraceCategory("Db Access",1);
   /** Trace arguments to and return values from the stub.*/
   public static final TraceCategory STUB_ARGUMENTS      = new TraceCategory("Stub arguments",2);
   /** Trace arguments to and return values from the skeleton.*/
   public static final TraceCategory SKELETON_ARGUMENTS  = new TraceCategory("Skeleton Arguments",3);
   /** Trace calls to and data from general application oriented methods that have been implemented with trace.*/
   public static final TraceCategory APPLICATION_CODE    = new TraceCategory("Application code",4);
}
