package ifs.fnd.ap;

/**
 * <code>RecordStatus</code> is a flag, part of 
 * <code><a href="Record.html">Record</a></code>, describing whether this
 * record was created etc. in an application run.
 * RecordStatus has the values: <code>QUERIED</code>, <code>NEW</code>,
 * <code>MODIFIED</code> and <code>REMOVED</code>.
 *
 */
public final class RecordStatus
{
   private String name;

   private RecordStatus( String s )
   {
      name = s;
   }

   /**
    * Matching ignores case. Null, "" and any unknown string give QUERIED, so toString of each
    * constant maps back to the same constant.
    */
   static RecordStatus getInstance( String s )
   {
      if (s == null)
         return QUERIED;
      if (s.equalsIgnoreCase("Create"))
         return NEW;
      if (s.equalsIgnoreCase("Modify"))
         return MODIFIED;
      if (s.equalsIgnoreCase("Remove"))
         return REMOVED;
      return QUERIED;
   }

   /**
    * Returns a string representation of this RecordStatus.
    * @return a string representation of this RecordStatus.
    */
   @Override
   public String toString()
   {
      return name;
   }

   //Constants
   /** The record has not been modified since it was received from the server */
   public static final RecordStatus QUERIED  = new RecordStatus("");
   /** The record is newly created. */
   public static final RecordStatus NEW      = new RecordStatus("Create");
   /** The record has been modified since it was received from the server */
   public static final RecordStatus MODIFIED = new RecordStatus("Modify");
   /** The record has been removed. */
   public static final RecordStatus REMOVED  = new RecordStatus("Remove");
}
