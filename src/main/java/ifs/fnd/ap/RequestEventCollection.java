package ifs.fnd.ap;

import ifs.fnd.buffer.BufferIterator;
import ifs.fnd.buffer.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * The events a server reply carries in FND_CONTEXT/EVENTS, one item per event.
 * This class is reserved for internal use.
 */
public final class RequestEventCollection
{
   private List<Item> events = new ArrayList<Item>();

   public RequestEventCollection()
   {
   }

   /**
    * Replaces the events with those of the given EVENTS item. A null item means no events.
    */
   void parse(Item itm)
   {
      events = new ArrayList<Item>();
      if (itm != null && itm.getBuffer() != null) {
         BufferIterator itr = itm.getBuffer().iterator();
         while (itr.hasNext()) {
            events.add(itr.next());
         }
      }
   }
}
