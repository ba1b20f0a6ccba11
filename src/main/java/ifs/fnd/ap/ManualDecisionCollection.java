package ifs.fnd.ap;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferIterator;
import ifs.fnd.buffer.Item;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.service.IfsConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A collection of decisions requested from IFS Application Server.  When
 * required information cannot be supplied automatically, for example to handle
 * branching within the business logic, a collection of decisions will be
 * returned in a {@link ManualDecisionException}.
 *
 * @see ManualDecisionException
 * @see ManualDecision
 */
public final class ManualDecisionCollection {
   /**
    * Backed by an ArrayList, so iteration and serialisation follow insertion order.
    */
   private Collection<ManualDecision> decisions = new ArrayList<ManualDecision>();

   ManualDecisionCollection() {
   }

   /**
    * Adds a decision to this collection.
    */
   void add( ManualDecision decision ) {
      decisions.add(decision);
   }

   /**
    * Checks if all decisions in the collection are answered.
    */
   public boolean allAnswered() {
      // An empty collection counts as all answered.
      Iterator itr = iterator();
      while (itr.hasNext())
         if (!((ManualDecision)itr.next()).isAnswered())
            return false;
      return true;
   }

   /**
    * Each decision's item is added to one buffer, wrapped in a single compound item named
    * "DECISION".
    */
   Item formatToItem() {
      Buffer decBuf = new StandardBuffer();
      Iterator<ManualDecision> itr = iterator();
      while (itr.hasNext())
         decBuf.addItem(itr.next().formatToItem());
      return new Item("DECISION", decBuf);
   }

   /**
    * Returns an iterator over the decisions in this collection.
    * @return An iterator over the decisions in this collection.
    */
   public Iterator<ManualDecision> iterator() {
      return decisions.iterator();
   }

   /**
    * Appends to the existing decisions without clearing them. A null or non-compound item is
    * ignored without error.
    */
   void parseItem( Item itm ) {
      if (itm != null && itm.isCompound()) {
         Buffer decBuf = itm.getBuffer();
         if (decBuf != null) {
            BufferIterator bufItr = decBuf.iterator();
            while (bufItr.hasNext()) {
               ManualDecision decision = new ManualDecision();
               decision.parseItem(bufItr.next());
               add(decision);
            }
         }
      }
   }

   /**
    * @return The number of decisions in this collection.
    */
   int size() {
      return decisions.size();
   }

   /**
    * Returns a string representation of this decision collection.
    */
   public String toString() {
      // Every decision is followed by a line separator, including the last one.
      Iterator itr = iterator();
      StringBuilder result = new StringBuilder();
      while (itr.hasNext())
         result.append(itr.next()).
		        append(IfsConstants.LINE_SEPARATOR);
      return result.toString();
   }
}
