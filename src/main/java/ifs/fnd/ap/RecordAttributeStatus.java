package ifs.fnd.ap;

/**
 * <code>RecordAttributeStatus</code> is a flag, part of 
 * <code><a href="RecordAttribute.html">RecordAttribute</a></code>,
 * describing how this attribute takes part in a query.
 * RecordAttributeStatus has the values: <code>NONE</code>, <code>QUERY_EXCLUDE</code>,
 * <code>QUERY_INCLUDE</code>, <code>QUERY_INCLUDE_AVG</code>, <code>QUERY_INCLUDE_MAX</code>,
 * <code>QUERY_INCLUDE_MIN</code> and <code>QUERY_INCLUDE_SUM</code>.
 *
 */
public final class RecordAttributeStatus
{
   // Constructor(s).

   private RecordAttributeStatus( String s )
   {
      // NONE is built with a null name, so its toString returns null.
      name = s;
   }

   /**
    * Maps a status string by substring search. Null or "*" gives NONE, and so does a string
    * containing none of the codes. The first code found in check order wins, so "QX" is tested
    * before the aggregates, and e.g. "QXQSUM" yields QUERY_EXCLUDE.
    */
   static RecordAttributeStatus getInstance( String s )
   {
      if (s == null || s.equals("*"))
         return NONE;
      else
      {
         if (s.indexOf("QX") != -1)
            return QUERY_EXCLUDE;
         if (s.indexOf("QAVG") != -1)
            return QUERY_INCLUDE_AVG;
         if (s.indexOf("QMAX") != -1)
            return QUERY_INCLUDE_MAX;
         if (s.indexOf("QMIN") != -1)
            return QUERY_INCLUDE_MIN;
         if (s.indexOf("QSUM") != -1)
            return QUERY_INCLUDE_SUM;
         // Plain 'Q' is checked last since every aggregate status contains it
         if (s.indexOf('Q') != -1)
            return QUERY_INCLUDE;
         // Any string without a 'Q', such as "", falls back to NONE.
         return NONE;
      }
   }

   // Public methods.

   /**
    * Returns a string representation of this object.
    * @return a string representation of this object.
    */
   @Override
   public String toString()
   {
      // Returns null for NONE. The other constants return the code that getInstance recognises.
      return name;
   }

   // Constants.

   /** An attribute with this status occur in the initiating call (i.e. a query has 
    * been performed), and has not been modified since. */
   public static final RecordAttributeStatus NONE = new RecordAttributeStatus(null);

   /** An attribute with this status shall not be included in the query result. */
   public static final RecordAttributeStatus QUERY_EXCLUDE = new RecordAttributeStatus("QX");

   /** An attribute with this status occur in the initiating call (e.g. a query has been
    * performed), and has not been modified since, but should be included as a
    * parameter in the query. */
   public static final RecordAttributeStatus QUERY_INCLUDE = new RecordAttributeStatus("Q");

   /** An attribute obtaining the average value of the rows defined by the queryconditions. 
    * This one should not be included as a parameter in the query. */
   public static final RecordAttributeStatus QUERY_INCLUDE_AVG = new RecordAttributeStatus("QAVG");

   /** An attribute obtaining the maximum value of the rows defined by the queryconditions. 
    * This one should not be included as a parameter in the query. */
   public static final RecordAttributeStatus QUERY_INCLUDE_MAX = new RecordAttributeStatus("QMAX");

   /** An attribute obtaining the minimum value of the rows defined by the queryconditions. 
    * This one should not be included as a parameter in the query. */
   public static final RecordAttributeStatus QUERY_INCLUDE_MIN = new RecordAttributeStatus("QMIN");

   /** An attribute obtaining the sum value of the rows defined by the queryconditions. 
    * This one should not be included as a parameter in the query. */
   public static final RecordAttributeStatus QUERY_INCLUDE_SUM = new RecordAttributeStatus("QSUM");

   // State variables.

   private String name = null;
}
