package ifs.fnd.ap;

import java.util.Iterator;

/**
 * Iterates over the attributes of a <code>RecordAttributeCollection</code>.
 */
public final class RecordAttributeIterator implements Iterator<RecordAttribute>
{
   private Iterator<RecordAttribute> itr;

   RecordAttributeIterator(Iterator<RecordAttribute> itr)
   {
      this.itr = itr;
   }

   public boolean hasNext()
   {
      return itr.hasNext();
   }

   public RecordAttribute next()
   {
      return itr.next();
   }

   /**
    * Returns the next attribute of the iteration.
    */
   public RecordAttribute nextAttribute()
   {
      return itr.next();
   }
}
