package ifs.fnd.ap;

import java.util.Iterator;

/**
 * Iterates over the records of a <code>RecordCollection</code>.
 */
public final class RecordIterator implements Iterator<Record>
{
   private Iterator<Record> itr;

   RecordIterator(Iterator<Record> itr)
   {
      this.itr = itr;
   }

   public boolean hasNext()
   {
      return itr.hasNext();
   }

   public Record next()
   {
      return itr.next();
   }

   /**
    * Returns the next record of the iteration.
    */
   public Record nextRecord()
   {
      return itr.next();
   }
}
