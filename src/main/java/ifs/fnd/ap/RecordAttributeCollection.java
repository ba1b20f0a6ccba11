package ifs.fnd.ap;

import ifs.fnd.service.IfsConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <code>RecordAttributeCollection</code> is a collection of all attributes in a record.
 * Attributes are represented by <code>RecordAttribute</code> at the leaf end.
 * After creation the collection can be iterated.<br>
 * Each RecordAttributeCollection has an optional tag.
 *
 */
public final class RecordAttributeCollection implements Cloneable
{
   /**
    * Insertion order is kept. Because add replaces an attribute of the same name, names stay
    * unique, and index-based access through get and remove reflects that order.
    */
   private List<RecordAttribute> attributes = new ArrayList<RecordAttribute>();
   /**
    * The tag is optional and may be null. equals never compares it.
    */
   private String tag;

   /**
    * Adds the specified attribute to this collection in last position.
    * If an attribute with the same name already exists it is replaced in place.
    * If the name of the attribute is null or empty nothing is added.
    * @param ra the RecordAttribute to be added
    * 
    * @see ifs.fnd.ap.RecordAttributeCollection#remove(String)
    * @see ifs.fnd.ap.RecordAttributeCollection#remove(int)
    */
   public void add( RecordAttribute ra )
   {
      String name;
      int    index;

      // Attributes with a null or empty name are dropped silently. So every stored attribute had a
      // non-null name when added, and exist can call equals on it without a null check.
      name = ra.getNameOf();
      if (name == null || name.equals(""))
      {
         return;
      }
      index = exist(ra.getNameOf());
      if (index != -1)
      {
         // Removing and then inserting at the same index keeps the replaced attribute's position.
         // The other attributes keep their indexes.
         remove(index);
         attributes.add(index,ra);
      }
      else
      {
         // A new name is appended, so it lands at index size()-1.
         attributes.add(ra);
      }
   }

   /**
    * Clears this record attribute collection.
    */
   public void clear()
   {
      attributes.clear();
   }

   /**
    * Creates and returns a copy of this object.
    * @return a clone of this instance.
    */
   @Override
   public Object clone()
   {
      RecordAttributeCollection result = new RecordAttributeCollection();
      Iterator i;

      i = this.iterator();
      // The tag is copied as a reference, but every attribute is cloned. Source names are unique,
      // so add appends each clone in order and indexes match the original.
      result.setTag(this.getTag());
      while (i.hasNext())
         result.add((RecordAttribute)((RecordAttribute)i.next()).clone());
      return result;
   }

   /**
    * Returns the number of RecordAttribute objects in this RecordAttributeCollection.
    * @return the number of RecordAttribute objects in this RecordAttributeCollection.
    */
   public int count()
   {
      return size();
   }

   /**
    * Returns the number of RecordAttribute objects in this RecordAttributeCollection.
    * @return the number of RecordAttribute objects in this record attribute collection.
    */
   public int size()
   {
      return attributes.size();
   }

   /**
    * Return true iff the specified object equals this RecordAttributeCollection.
    * Two RecordAttributeCollection's are equal iff they have the same number of
    * attributes; their names exist in both collections and their values are equal.
    * @param obj the object to compare with.
    * @return true iff the specified object equals this RecordAttributeCollection.
    */
   @Override
   public boolean equals( Object obj )
   {
      Iterator i;
      RecordAttribute ra;
      int raIndex;

      i = iterator();
      if( this == obj )
         return true;
      if( obj == null || !(obj instanceof RecordAttributeCollection) )
         return false;
      // Sizes must match first. With unique names and a lookup by name below, order is ignored:
      // [A,B] equals [B,A].
      if( size() != ((RecordAttributeCollection)obj).size() )
         return false;
      while( i.hasNext() )
      {
         ra = (RecordAttribute)i.next();
         // The match is by name, not position. A missing name in obj means not equal.
         raIndex = ((RecordAttributeCollection)obj).exist( ra.getNameOf() );
         if( raIndex == -1 )
            return false;
         if (!ra.equals(((RecordAttributeCollection)obj).get(raIndex)))
            return false;
      }
      return true;
   }

   /**
    * Consistent with equals: equal collections hold the same attributes, in any order.
    */
   @Override
   public int hashCode()
   {
      int hash = 0;
      for (RecordAttribute ra : attributes)
         hash += ra.hashCode();
      return hash;
   }

   /**
    * Linear scan that keeps the last match, or -1 when absent. With unique names at most one
    * attribute matches. A null name never matches, because equals(null) is false.
    */
   private int exist( String name )
   {
      int i;
      int index = -1;

      for (i = 0; i < size(); i++)
      {
         if (get(i).getNameOf().equals(name))
            index = i;
      }
      return index;
   }

   /**
    * Checks if an attribute exists or not.
    * @param name the name of the attribute.
    * <br>Note! In case of items the name must be unique. To avoid a potential problem name
    * you items as 'Row1','Row2' ect.
    * @return true iff an attribute with the specified name exists in this collection.
    */
   public boolean exists( String name )
   {
      return exist(name) != -1;
   }

   /**
    * Attempts to find and return the <code>RecordAttribute</code> object associated 
    * with the specified name in the record attribute collection. 
    * Otherwise it returns null.
    * @param name the name of the attribute to find and return.
    * <br>Note! In case of items the name must be unique. To avoid a potential problem name
    * you items as 'Row1','Row2' ect.
    * @return A <code>RecordAttribute</code> object associated with name, 
    * or null if there is no mapping for name
    * 
    * @see ifs.fnd.ap.RecordAttributeCollection#exists(String)
    */
   public RecordAttribute find( String name )
   {
      // This scans the list twice, once in exists and once in exist.
      if (exists(name))
         return get(exist(name));
      return null;
   }

   /**
    * Attempts to find and return the value for the attribute associated 
    * with the specified name in this record attribute collection. 
    * If no attribute with the specified name is found the specified default object
    * will be returned.
    * @param name the name of the attribute to find and return.
    * <br>Note! In case of items the name must be unique. To avoid a potential problem name
    * you items as 'Row1','Row2' ect.
    * @param defaultValue if attribute is not found default value will be returned.
    * @return the value for the attribute associated 
    * with the specified name in this record attribute collection. 
    * If no attribute with the specified name is found the specified default object
    * will be returned. 
    */
   public Object findValue( String name, Object defaultValue )
   {
      // An attribute that exists with a null value returns null here, not defaultValue.
      int index = exist(name);
      
      if (index != -1)
        return get(index).getValue();
      return defaultValue;
   }

   /**
    * Attempts to find and return the value for the attribute associated 
    * with the specified name in this record attribute collection. 
    * If no attribute with the specified name is found null will be returned.
    * @param name the name of the attribute to find and return the value from.
    * <br>Note! In case of items the name must be unique. To avoid a potential problem name
    * you items as 'Row1','Row2' ect.
    * @return the value for the attribute associated 
    * with the specified name in this record attribute collection. 
    * If no attribute with the specified name is found null will be returned. 
    */
   public Object findValue( String name )
   {
      return findValue(name,null);
   }

   /**
    * Checks if an attribute exists and whether it has a non-null value.
    * @param name the name of the attribute to check.
    * <br>Note! In case of items the name must be unique. To avoid a potential problem name
    * you items as 'Row1','Row2' ect.
    * @return true, if the attribute exists and its value is not null.
    */
   public boolean hasValue( String name )
   {
      // False both when the attribute is missing and when its value is null.
      return findValue(name) != null;
   }

   /**
    * Returns an iteration of all <code>RecordAttribute</code> in this collection.
    * @return an iteration of all <code>RecordAttribute</code> in this collection.
    * 
    * @see ifs.fnd.ap.RecordAttributeCollection#attributeIterator()
    */
   public Iterator iterator()
   {
      return this.attributeIterator();
   }

   /**
    * Returns an iteration of all <code>RecordAttribute</code> in this collection.
    * @return an iteration of all <code>RecordAttribute</code> in this collection.
    * 
    * @see java.util.Iterator#hasNext()
    * @see java.util.Iterator#next()
    * @see java.util.Iterator#remove()
    */
   public RecordAttributeIterator attributeIterator()
   {
      // The wrapped ArrayList iterator fails fast. Calling add, remove or setValue for a new name
      // during iteration makes the next step throw ConcurrentModificationException.
      return new RecordAttributeIterator(attributes.iterator());
   }

   /**
    * Gets the specified <code>RecordAttribute</code>.
    * @param index Which attribute to get.
    * @return The attribute at the specified index.
    * 
    * @see ifs.fnd.ap.RecordAttributeCollection#add(RecordAttribute)
    * @see ifs.fnd.ap.RecordAttributeCollection#remove(int)
    */
   public RecordAttribute get( int index )
   {
      // ArrayList throws IndexOutOfBoundsException outside 0..size()-1.
      return attributes.get(index);
   }
   
   /**
    * Removes a RecordAttribute.
    * @param index the index of the <code>RecordAttribute</code> to remove.
    * 
    * @see ifs.fnd.ap.RecordAttributeCollection#add(RecordAttribute)
    * @see ifs.fnd.ap.RecordAttributeCollection#remove(String)
    */
   public void remove( int index )
   {
      // Later attributes shift down one index.
      attributes.remove(index);
   }

   /**
    * Removes a RecordAttribute.
    * @param name the name of the attribute to remove.
    * <br>Note! In case of items the name must be unique. To avoid a potential problem name
    * you items as 'Row1','Row2' ect.
    * 
    * @see ifs.fnd.ap.RecordAttributeCollection#add(RecordAttribute)
    * @see ifs.fnd.ap.RecordAttributeCollection#remove(int)
    */
   public void remove( String name )
   {
      // An unknown name is a no-op.
      int index = exist(name);
      if (index != -1)
         attributes.remove(index);
   }

   /**
    * Sets the attribute to the given value.
    * If the attribute is not found it will automatically be added.
    * @param name The name of the attribute to set.
    * <br>Note! In case of items the name must be unique. To avoid a potential problem name
    * you items as 'Row1','Row2' ect.
    * @param value The new value of the attribute.
    * 
    * @see RecordAttribute#setValue(Object value)
    */
   public void setValue( String name, Object value )
   {
      // An existing attribute is updated in place and keeps its index. A missing name is appended,
      // but a null or empty name is ignored by add, so nothing is stored.
      int index = exist(name);
      if (index != -1)
         get(index).setValue(value);
      else
         add(new RecordAttribute(name,value));
   }

   /**
    * Gets the tag of this collection. A tag is used to identify what is stored 
    * in this collection.
    * @return the tag of this collection.
    * 
    * @see ifs.fnd.ap.RecordAttributeCollection#setTag(String)
    */
   public String getTag()
   {
      return tag;
   }

   /**
    * Sets the tag of this collection. 
    * A typical use of this tag is to identify what is stored in this collection.
    * @param tag The tag of this collection.
    * 
    * @see ifs.fnd.ap.RecordAttributeCollection#getTag()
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
      toString("", result);
      return result.toString();
   }

   /**
    * Used internally by the trace functionality. 
    * @param prefix Internally used parameter for indentation.
    * @param result Internally used result StringBuffer.
    */
   void toString( String prefix, StringBuffer result )
   {
      // Each attribute is preceded by a line separator, so non-empty output starts with one, and
      // an empty collection appends nothing.
      String nl = IfsConstants.LINE_SEPARATOR;
      RecordAttributeIterator i;
      
      i = attributeIterator();
      while (i.hasNext())
      {
         result.append(nl);
         i.nextAttribute().toString(prefix,result);
      }
   }

}
