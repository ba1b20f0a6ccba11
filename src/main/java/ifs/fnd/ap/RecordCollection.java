package ifs.fnd.ap;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferIterator;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.service.IfsConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <code>RecordCollection</code> represents a collection of records.
 * Each record in the collection is represented by an instance of 
 * <code><a href="Record.html">Record</a></code>. You use the <code>add</code> method 
 * to add records to the collection.
 * After populating the RecordCollection it is possible to iterate through the records.<br>
 * Each RecordCollection has an optional tag.
 *
 */
public final class RecordCollection implements Cloneable
{
   /**
    * Unlike RecordAttributeCollection, there is no key here. Duplicates and the same instance
    * twice are allowed, and equality depends on order.
    */
   private List<Record>  records = new ArrayList<Record>();
   private String        tag;

   /**
    * Creates and adds an empty record to the RecordCollection in last position.
    * @return the added (empty) record
    * 
    * @see ifs.fnd.ap.RecordCollection#add(String recordType)
    * @see ifs.fnd.ap.RecordCollection#add(Record rec)
    */
   public Record add()
   {
      // A fresh Record is created on every call. The caller fills in the returned reference, which
      // is the stored instance.
      Record rec = new Record();

      records.add(rec);
      return rec;
   }

   /**
    * Creates and adds an empty record of the specified type to 
    * the RecordCollection in last position.
    * @param recordType the recordtype of the record.
    * @return the added (empty) record.
    * 
    * @see ifs.fnd.ap.RecordCollection#add()
    * @see ifs.fnd.ap.RecordCollection#add(Record rec)
    */
   public Record add( String recordType )
   {
      Record rec = new Record(recordType);

      records.add(rec);
      return rec;
   }

   /**
    * Adds the specified record to the RecordCollection in last position.
    * @param rec The record to add.
    * 
    * @see ifs.fnd.ap.RecordCollection#add()
    * @see ifs.fnd.ap.RecordCollection#add(String recordType)
    */
   public void add( Record rec )
   {
      // Stored by reference as given, not copied.
      records.add(rec);
   }
   
   /**
    * Adds all records of the specified RecordCollection to this one.
    * @param rc The RecordCollection to add.
    */
   public void add( RecordCollection rc )
   {
      // References are shared, not cloned. Changing a record through either collection shows in
      // both, while each collection's list stays separate.
      records.addAll(rc.records);
   }

   /**
    * Clears this record collection.
    */
   public void clear()
   {
      records.clear();
   }

   /**
    * Creates and returns a copy of this object.
    * @return a clone of this instance.
    */
   @Override
   public Object clone()
   {
      RecordCollection result = new RecordCollection();
      Iterator i;

      // A deep copy: the tag is copied, and every record is cloned and appended in the original
      // order.
      result.setTag(getTag());
      i = this.iterator();
      while( i.hasNext() )
         result.add((Record)((Record)i.next()).clone());
      return result;
   }

   /**
    * Returns the number of records in this RecordCollection.
    * @return the number of records in this RecordCollection.
    */
   public int size()
   {
      return records.size();
   }

   /**
    * Return true iff the specified object equals this RecordCollection.
    * Two RecordCollection's are equal iff they have the same number of
    * records and each record is equal.
    * @param obj the object to compare with.
    * @return true iff the specified object equals this RecordCollection.
    */
   @Override
   public boolean equals( Object obj )
   {
      Iterator itr, rcItr;

      if( this == obj )
         return true;
      if( obj == null || !(obj instanceof RecordCollection) )
         return false;
      // Same size is checked first, so rcItr.next() below cannot run past the end.
      if( size() != ((RecordCollection)obj).size() )
         return false;
      itr = iterator();
      rcItr = ((RecordCollection)obj).iterator();
      while (itr.hasNext())
      {
         // Records are compared by position, so equal records in a different order are not equal.
         // Tags are not compared.
         if (!((Record)itr.next()).equals(rcItr.next()))
            return false;
      }
      return true;
   }

   /**
    * Returns a buffer containing this record collection formated to a buffer.
    * @return a buffer with one item per record.
    * @throws APException Generally in case of data conversion problems.
    */
   public Buffer formatToBuffer() throws APException
   {
      // One buffer item per record, in collection order. An empty collection gives an empty
      // buffer. If formatToItem throws, the partial buffer is discarded.
      Buffer        buf = new StandardBuffer();

      Iterator i = iterator();
      while (i.hasNext())
         buf.addItem(((Record)i.next()).formatToItem());
      return buf;
   }

   /**
    * Gets the specified record.
    * @param index What record to get.
    * @return the record at the specified index.
    */
   public Record get( int index )
   {
      return records.get(index);
   }

   /**
    * Returns an iteration of all <code>Record</code> elements in this collection.
    * @return an iteration of all <code>Record</code> elements in this collection.
    * 
    * @see ifs.fnd.ap.RecordCollection#recordIterator()
    */
   public Iterator iterator()
   {
      return this.recordIterator();
   }

   /**
    * Removes a record.
    * @param index the index of the record to remove.
    * 
    * @see ifs.fnd.ap.RecordCollection#add()
    * @see ifs.fnd.ap.RecordCollection#add(String recordType)
    * @see ifs.fnd.ap.RecordCollection#add(Record rec)
    */
   public void remove( int index )
   {
      records.remove(index);
   }
   
   /**
    * Returns an iteration of all <code>Record</code> elements in this collection.
    * @return an iteration of all <code>Record</code> elements in this collection.
    * 
    * @see java.util.Iterator#hasNext()
    * @see java.util.Iterator#next()
    * @see java.util.Iterator#remove()
    */
   public RecordIterator recordIterator()
   {
      return new RecordIterator(records.iterator());
   }

   /**
    * Parses the <code><a href="Buffer.html">Buffer</a></code> 
    * and adds one record per buffer item to this <code>RecordCollection</code>. 
    * After this method is called data from the buffer is available 
    * through the RecordCollection.
    * @param buf the buffer containing the data.
    * @throws APException Generally in case of invalid data in the buffer.
    */
   public void parseBuffer( Buffer buf ) throws APException
   {
      parseBuffer(buf,null,null);
   }

   /**
    * A null buffer adds nothing. Parsed records are appended after any existing ones, and
    * valueFinder and recGuid are handed unchanged to every record.
    */
   void parseBuffer( Buffer buf, Record.ValueFinder valueFinder, String recGuid ) throws APException
   {
      if( buf != null )
      {
         Record            rec;
         BufferIterator    bi = buf.iterator();

         while (bi.hasNext())
         {
            rec = new Record();
            // The record is added only after parsing succeeds. If parseItem throws, records parsed
            // earlier stay in the collection and the failing one does not.
            rec.parseItem(bi.next(),valueFinder,recGuid);
            this.add(rec);
         }
      }
   }
   
   /**
    * Gets the tag of this collection. A tag is used to identify what is stored in this collection.
    * @return the tag of this collection.
    */
   public String getTag()
   {
      return tag;
   }

   /**
    * Sets the tag of this collection. A typical use of this tag is to identify 
    * what is stored in this collection.
    * @param tag The tag of this collection.
    */
   public void setTag( String tag )
   {
      this.tag = tag;
   }

   /**
    * Returns a string representation of this object.
    * @return a string representation of this object.
    */
   @Override
   public String toString()
   {
      StringBuffer result = new StringBuffer();

      toString("",result);
      return result.toString();
   }

   /**
    * Used internally by the trace functionality. 
    * @param prefix Internally used parameter for indentation.
    * @param result Internally used result StringBuffer.
    */
   void toString( String prefix, StringBuffer result )
   {
      String nl = IfsConstants.LINE_SEPARATOR;
      RecordIterator i;

      i = recordIterator();
      while (i.hasNext())
      {
         result.append(nl);
         // Each nesting level indents records five spaces more than the caller's prefix.
         i.nextRecord().toString(prefix+"     ",result);
      }
   }


   /**
    * Check if any record within this record collection is Dirty.
    * @return true if any record is dirty.
    */
   public boolean isDirty()
   {
      Iterator itr;
      Record   rec;

      // Stops at the first dirty record. An empty collection is never dirty.
      itr = records.iterator();
      while (itr.hasNext())
      {
         rec = (Record)itr.next();
         if (rec.isDirty())
            return true;
      }
      return false;
   }
}
