package ifs.fnd.ap;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferFormatException;
import ifs.fnd.buffer.BufferIterator;
import ifs.fnd.buffer.Item;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.buffer.StandardBufferFormatter;
import ifs.fnd.util.PreparedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.dgc.VMID;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 This class is used to represent a single record of data. It consists of a list
 of attributes. A data record can optionally have a record type which can be set
 with setRecordType. The format and meaning of these record
 types and also the names and types of the attributes are entirely dependant of
 the agreement between the client and the server the record is being used of.
*/
public final class Record implements Cloneable {
   private RecordAttributeCollection attributes;
   private String tag;
   private String recordType;
   private String identity;
   private RecordStatus status;

   /**
    * Bit flags for the actions a response record allows. DEFAULTING is 1 and REMOVE_ALLOWED is 2,
    * so both set gives 3.
    */
   private int actions = 0;

   // Present in response record. Each record can have several actions

   private static final int DEFAULTING = 1;
   private static final int REMOVE_ALLOWED = 2;

   /**
    * Creates a new <code>Record</code> instance.
    */
   public Record() {
      this("");
   }

   /**
    * Creates a new <code>Record</code> instance with the specified record type.
    */
   public Record(String recordType) {
      attributes = new RecordAttributeCollection();
      this.recordType = recordType;
      status = RecordStatus.NEW;
      // Each new record gets a unique identity. parseItem replaces it when the item carries one.
      // ValueFinder uses it to match attributes back to records.
      identity = new VMID().toString();
   }

   void add(RecordAttribute ra) {
      attributes.add(ra);
   }

   void add(String nameOf, RecordCollection rc) {
      RecordAttribute ra = new RecordAttribute(nameOf, rc);
      attributes.add(ra);
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf  Name of the attribute
    * @return The new attribute.
    */
   public RecordAttribute add(String nameOf) {
      // New attributes are marked dirty, so adding one to a QUERIED record makes getStatus report
      // MODIFIED. Aggregates and arrays added through addAggregate or addArray are not marked
      // dirty here.
      RecordAttribute ra = new RecordAttribute(nameOf);
      ra.makeDirty();
      attributes.add(ra);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf Name of the attribute.
    * @param value  Value of the attribute.
    * @return The new attribute.
    */
   public RecordAttribute add(String nameOf, long value) {
      RecordAttribute ra = new RecordAttribute(nameOf, value);
      ra.makeDirty();
      attributes.add(ra);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf   Name of the attribute.
    * @param value    Value of the attribute.
    * @param dataType Type of the attribute.
    * @return The new attribute.
    */
   public RecordAttribute add(String nameOf, long value, DataType dataType) {
      // The typed overloads add the value first and then override the data type, so the attribute
      // is dirty as well.
      RecordAttribute ra = add(nameOf, value);
      ra.setDataType(dataType);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf   Name of the attribute.
    * @param value    Value of the attribute.
    * @return Newly created record attribute instance.
    */
   public RecordAttribute add(String nameOf, double value) {
      RecordAttribute ra = new RecordAttribute(nameOf, value);
      ra.makeDirty();
      attributes.add(ra);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf   Name of the attribute.
    * @param value    Value of the attribute.
    * @param dataType Type of the attribute.
    * @return Newly created record attribute instance.
    */
   public RecordAttribute add(String nameOf, double value, DataType dataType) {
      RecordAttribute ra = add(nameOf, value);
      ra.setDataType(dataType);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf   Name of the attribute.
    * @param value    Value of the attribute.
    * @return Newly created record attribute instance.
    */
   public RecordAttribute add(String nameOf, BigDecimal value) {
      RecordAttribute ra = new RecordAttribute(nameOf, value);
      ra.makeDirty();
      attributes.add(ra);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf   Name of the attribute.
    * @param value    Value of the attribute.
    * @param dataType Type of the attribute.
    * @return Newly created record attribute instance.
    */
   public RecordAttribute add(String nameOf, BigDecimal value, DataType dataType) {
      RecordAttribute ra = add(nameOf, value);
      ra.setDataType(dataType);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf Name of the attribute.
    * @param value  Value of the attribute.
    * @return The new attribute.
    */
   public RecordAttribute add(String nameOf, boolean value) {
      RecordAttribute ra = new RecordAttribute(nameOf, value);
      ra.makeDirty();
      attributes.add(ra);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf   Name of the attribute.
    * @param value    Value of the attribute.
    * @param dataType Type of the attribute.
    * @return Newly created record attribute instance.
    */
   public RecordAttribute add(String nameOf, boolean value, DataType dataType) {
      RecordAttribute ra = add(nameOf, value);
      ra.setDataType(dataType);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf Name of the attribute.
    * @param value  Value of the attribute.
    * @return Newly created record attribute instance.
    */
   public RecordAttribute add(String nameOf, byte[] value) {
      RecordAttribute ra = new RecordAttribute(nameOf, value);
      ra.makeDirty();
      attributes.add(ra);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf   Name of the attribute.
    * @param value    Value of the attribute.
    * @param dataType Type of the attribute.
    * @return Newly created record attribute instance.
    */
   public RecordAttribute add(String nameOf, byte[] value, DataType dataType) {
      RecordAttribute ra = add(nameOf, value);
      ra.setDataType(dataType);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf   Name of the attribute.
    * @param value    Value of the attribute.
    * @return Newly created record attribute instance.
    */
   public RecordAttribute add(String nameOf, Date value) {
      RecordAttribute ra = new RecordAttribute(nameOf, value);
      ra.makeDirty();
      attributes.add(ra);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf   Name of the attribute.
    * @param value    Value of the attribute.
    * @param dataType Type of the attribute.
    * @return Newly created record attribute instance.
    */
   public RecordAttribute add(String nameOf, Date value,
         DataType dataType) {
      RecordAttribute ra = add(nameOf, value);
      ra.setDataType(dataType);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf   Name of the attribute.
    * @param value    Value of the attribute.
    * @return Newly created record attribute instance.
    */
   public RecordAttribute add(String nameOf, Bytedata value) {
      RecordAttribute ra = new RecordAttribute(nameOf, value);
      ra.makeDirty();
      attributes.add(ra);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf   Name of the attribute.
    * @param value    Value of the attribute.
    * @param dataType Type of the attribute.
    * @return Newly created record attribute instance.
    */
   public RecordAttribute add(String nameOf, Bytedata value,
         DataType dataType) {
      RecordAttribute ra = add(nameOf, value);
      ra.setDataType(dataType);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf Name of the attribute.
    * @param value  Value of the attribute.
    * @return Newly created record attribute instance.
    */
   public RecordAttribute add(String nameOf, String value) {
      RecordAttribute ra = new RecordAttribute(nameOf, value);
      ra.makeDirty();
      attributes.add(ra);
      return ra;
   }

   /**
    * Adds a new attribute to this <code>Record</code>.
    * @param nameOf   Name of the attribute.
    * @param value    Value of the attribute.
    * @param dataType Type of the attribute.
    * @return Newly created record attribute instance.
    */
   public RecordAttribute add(String nameOf, String value, DataType dataType) {
      RecordAttribute ra = add(nameOf, value);
      ra.setDataType(dataType);
      return ra;
   }

   /**
    * Adds a record aggregate to this record.
    * @param name Name of the aggregate attribute.
    */
   public Record addAggregate(String name) {
      return addAggregate(name, (String) null);
   }

   /**
    * Adds a record aggregate to this record. If <tt>recordType</tt> is not null
    * the aggregate record will have it as its record type.
    * @param name Name of the aggregate attribute.
    */
   public Record addAggregate(String name, String recordType) {
      // The aggregate starts as a NEW record with record type "", unless a type is given.
      Record rec = new Record();
      if (recordType != null) rec.setRecordType(recordType);
      attributes.add(new RecordAttribute(name, rec));
      return rec;
   }

   /**
    * Adds a record aggregate to this record.
    * @param name Name of the aggregate attribute.
    * @param rec Aggregate record to add.
    */
   public RecordAttribute addAggregate(String name, Record rec) {
      RecordAttribute ra = new RecordAttribute(name, rec);
      attributes.add(ra);
      return ra;
   }


   public RecordCollection addArray(String name) {
      RecordCollection rc = new RecordCollection();
      RecordAttribute ra = new RecordAttribute(name);
      ra.setValue(rc);
      attributes.add(ra);
      return rc;
   }

   /**
    * Adds a "like" condition as an attribute named after the SIMPLE_CONDITION type marker. Its
    * parts have their dirty flags cleared and the value is set without dirtying, so the condition
    * itself does not make the record MODIFIED.
    */
   public void setLikeCondition(String attrName, String value) {
      Record cond = new Record();
      cond.add("NAME",attrName).clearDirty();
      cond.add("OPERATOR","like",DataType.ALPHA).clearDirty();
      cond.add("VALUE",value).clearDirty();
      RecordAttribute ra = new RecordAttribute(DataType.SIMPLE_CONDITION.getTypeMarker());
      ra.setValueNoDirty(cond,false);
      ra.setDataType(DataType.SIMPLE_CONDITION);
      attributes.add(ra);
   }

   /**
    * Returns a copy of this record with a clone of its attributes and the
    * same record type, status and tag.
    */
   public Object clone() {
      // The clone keeps the full record type, including any prefix. It gets a fresh identity, and
      // the actions flags are not copied. Reading the status through getStatus can first change
      // this record from QUERIED to MODIFIED.
      Record result = new Record();
      result.setRecordType(this.getRecordTypeFull());
      result.setStatus(getStatus());
      result.setAttributes((RecordAttributeCollection)getAttributes().clone());
      result.setTag(getTag());
      return result;
   }

   /**
    Creates bind variables to be used with a loadUpdateRemove operation of a logical unit.<br>

    <b>IF NEW:</b><br>
      The following bind variables will be created:<br>
      INFO,OUT,TEXT,''<br>
      OBJID,OUT,TEXT,value of attribute 'OBJID' or '' if it does not exist<br>
      OBJVERSION,OUT,TEXT,value of attribute 'OBJVERSION' or '' if it does not exist<br>
      ATTR,IN_OUT,aggregate holding this record<br>

    <b>IF MODIFY:</b><br>
      The following bind variables will be created:<br>
      INFO,OUT,TEXT,'' (passing out 'INFO' as a parameter)<br>
      OBJID,IN,TEXT,value of attribute 'OBJID' (if it exists)<br>
      OBJVERSION,IN_OUT,TEXT,value of attribute 'OBJVERSION' (if it exists)<br>
      ATTR,IN_OUT,aggregate holding this record<br>

    <b>IF REMOVE:</b><br>
      The following bind variables will be created:<br>
      INFO,OUT,TEXT,'' (passing out 'INFO' as a parameter)<br>
      OBJID,IN,TEXT,value of attribute 'OBJID' (if it exists)<br>
      OBJVERSION,IN,TEXT,value of attribute 'OBJVERSION' (if it exists)<br>
    */
   public Record createLUStdOpBindVars(LUStdOp op) {
      // For NEW, all three text variables are always created, using "" when OBJID or OBJVERSION is
      // absent. For MODIFY and REMOVE, they are created only if the attribute exists. REMOVE
      // passes no ATTR aggregate. Any other op gives an empty record.
      Record bv = new Record();
      if (op == LUStdOp.NEW) {
         bv.add("INFO", "", DataType.TEXT).setBindVariableDirection(BindVariableDirection.OUT);
         RecordAttribute ra;
         if ((ra = this.find("OBJID")) != null) {
            bv.add("OBJID", ra.getString(), DataType.TEXT).setBindVariableDirection(BindVariableDirection.OUT);
         }
         else {
            bv.add("OBJID", "", DataType.TEXT).setBindVariableDirection(BindVariableDirection.OUT);
         }
         if ((ra = this.find("OBJVERSION")) != null) {
            bv.add("OBJVERSION", ra.getString(), DataType.TEXT).setBindVariableDirection(BindVariableDirection.OUT);
         }
         else {
            bv.add("OBJVERSION", "", DataType.TEXT).setBindVariableDirection(BindVariableDirection.OUT);
         }
         bv.addAggregate("ATTR", this).setBindVariableDirection(BindVariableDirection.IN_OUT);
      }
      else if (op == LUStdOp.MODIFY) {
         bv.add("INFO", "", DataType.TEXT).setBindVariableDirection(BindVariableDirection.OUT);
         RecordAttribute ra;
         if ((ra = this.find("OBJID")) != null) {
            bv.add("OBJID", ra.getString(), DataType.TEXT).setBindVariableDirection(BindVariableDirection.IN);
         }
         if ((ra = this.find("OBJVERSION")) != null) {
            bv.add("OBJVERSION", ra.getString(), DataType.TEXT).setBindVariableDirection(BindVariableDirection.IN_OUT);
         }
         bv.addAggregate("ATTR", this).setBindVariableDirection(BindVariableDirection.IN_OUT);
      }
      else if (op == LUStdOp.REMOVE) {
         bv.add("INFO", "", DataType.TEXT).setBindVariableDirection(BindVariableDirection.OUT);
         RecordAttribute ra;
         if ((ra = this.find("OBJID")) != null) {
            bv.add("OBJID", ra.getString(), DataType.TEXT).setBindVariableDirection(BindVariableDirection.IN);
         }
         if ((ra = this.find("OBJVERSION")) != null) {
            bv.add("OBJVERSION", ra.getString(), DataType.TEXT).setBindVariableDirection(BindVariableDirection.IN);
         }
      }
      return bv;
   }

   /**
    * Copies OBJID and OBJVERSION (NEW) or OBJVERSION (MODIFY) from the given
    * bind variables back into the matching attributes of this record.
   */
   public void handleLUStdOpBindVars(LUStdOp op, Record bindVars) {
      // Only attributes that already exist in this record are updated. If the bind variable is
      // missing, findValue gives null and that null is stored.
      if (op == LUStdOp.NEW) {
         RecordAttribute ra;
         if ((ra = this.find("OBJID")) != null) {
            ra.setValue(bindVars.findValue("OBJID"));
         }
         if ((ra = this.find("OBJVERSION")) != null) {
            ra.setValue(bindVars.findValue("OBJVERSION"));
         }
      }
      else if (op == LUStdOp.MODIFY) {
         RecordAttribute ra;
         if ((ra = this.find("OBJVERSION")) != null) {
            ra.setValue(bindVars.findValue("OBJVERSION"));
         }
      }
   }

   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null || !(obj instanceof Record)) return false;
      // Tag, identity and actions are not part of equality.
      if (status != ((Record)obj).getStatus() ||
          !Objects.equals(recordType, ((Record)obj).recordType) ||
          !(getAttributes().equals(((Record)obj).getAttributes()))) return false;
      return true;
   }

   /**
    * Excludes all attributes of this record from the query result.
    */
   public void excludeQueryResult() {
      Iterator i = attributes.iterator();
      while (i.hasNext()) {
         ((RecordAttribute)i.next()).excludeQueryResult();
      }
   }

   /**
    * Returns true if an attribute with specified name exists, otherwise false.
    */
   public boolean exists(String name) {
      return getAttributes().exists(name);
   }

   public RecordAttribute find(String name) {
      return getAttributes().find(name);
   }

   public Object findValue(String name,Object defaultValue) {
      return getAttributes().findValue(name,defaultValue);
   }

   /**
    * Returns a value for the attribute with the given name or null if attribute
    * not found or if the attribute exists but holds no value.
    */
   public Object findValue(String name) {
      return findValue(name,null);
   }

   public boolean hasValue(String name) {
      return getAttributes().hasValue(name);
   }

   public void remove(String name) {
      attributes.remove(name);
   }

   Item formatToItem() throws APException {
      Item resultItm = new Item("DATA");
      resultItm.setType(getRecordTypeFull());
      String recordStatus = getStatus().toString();
      resultItm.setStatus( formatActions(recordStatus));
      resultItm.setIdentity(identity);
      Iterator itr = attributes.iterator();
      Buffer buf = new StandardBuffer();
      while (itr.hasNext()) {
         buf.addItem(((RecordAttribute)itr.next()).formatToItem());
      }
      resultItm.setValue(buf);
      return resultItm;
   }

   /**
    * The separator is appended only when at least one action bit is set. Otherwise the status text
    * is returned unchanged.
    */
   private String formatActions(String status) {
      String str = status;
      if (actions >0){
         str += '\u001c';
         if (isActionSet(DEFAULTING))
            str += 'D';
         if (isActionSet(REMOVE_ALLOWED))
            str += 'R';
      }
      return str;

   }


   public void setAttributes(RecordAttributeCollection rac) {
      attributes = rac;
   }

   public RecordAttributeCollection getAttributes() {
      return attributes;
   }

   /**
    * Includes all attributes of this record for as query search criteria or query result
    * depending attribute status when the state of this record is made persistent.
    */
   public void includeQueryResult() {
      includeQueryResult(RecordAttributeStatus.QUERY_INCLUDE);
   }

   /**
    * Includes all attributes of this record as search criteria or query result
    * dependant on <tt>includeAs</tt> parameter when the state of this record is made persistent.
    */
   public void includeQueryResult(RecordAttributeStatus includeAs) {
      // NONE and QUERY_EXCLUDE are ignored, so calling with them changes nothing.
      if (includeAs != RecordAttributeStatus.NONE &&
               includeAs != RecordAttributeStatus.QUERY_EXCLUDE) {
         RecordAttributeIterator i = attributes.attributeIterator();
         while (i.hasNext()) {
            i.nextAttribute().includeQueryResult(includeAs);
         }
      }
   }

   /**
    * Load this <code>Record</code>'s state from the specified file.
    * @param fileName The name of the file.
    */
   public void loadFromFile(String fileName) throws APException, IOException {
      // The file is read as UTF-8, matching the encoding saveToFile writes.
      loadFromBufferString(new String(readFile(fileName), "UTF-8"));
   }

   /**
    * Saves this <code>Record</code> to a file.
    *
    * @param fileName  name of the file.
    */
   public void saveToFile(String fileName)
                  throws APException, IOException {
      writeFile(fileName,formatToBufferString().getBytes("UTF-8"));
   }

   public void parseItem(Item itm) throws APException {
      parseItem(itm,null,null);
   }

   void parseItem(Item itm, ValueFinder valueFinder, String recGuid) throws APException {
      // Type, status and attributes are reset before parsing. A null item therefore leaves an
      // empty QUERIED record with type "". Identity is kept when the item has none.
      recordType = "";
      status = RecordStatus.QUERIED;
      attributes = new RecordAttributeCollection();
      if (itm != null) {
         setRecordType(itm.getType());
         String itemStatus = itm.getStatus();
         if (itemStatus != null && itemStatus.length() > 0) {
            // state[0] is the status. An optional state[1] holds the action letters, which are
            // found anywhere in that part, so their order does not matter.
            String[] state = itm.getStatus().split("\u001c");
            if (state.length > 0) {
               setStatus(RecordStatus.getInstance(state[0]));
            }
            if (state.length > 1) {
               if (state[1].indexOf('D')!=-1) setAction(DEFAULTING);
               if (state[1].indexOf('R')!=-1) setAction(REMOVE_ALLOWED);
            }
         }
         if (itm.getIdentity() != null) {
            identity = itm.getIdentity();
         }
         Buffer buf = itm.getBuffer();
         /*Get attributes of a record. Create new RecordAttributes
            and add them to the record*/
         if (buf != null) {
            BufferIterator bi = itm.getBuffer().iterator();
            while (bi.hasNext()) {
               RecordAttribute ra = new RecordAttribute();
               // Each attribute receives this record's identity so that values can be looked up in
               // the matching record of a source tree.
               ra.parseItem(bi.next(),valueFinder,identity);
               this.add(ra);
            }
         }
      }
   }

   /**
    * Obtain identity of this record. A unique identity string is assigned to
    * this record when it is first created.
    */
   public String getIdentity() {
      return identity;
   }

   /**
    * Returns the first key attribute in attribute order, or null if none is a key.
    */
   public RecordAttribute getKeyAttribute() {
      RecordAttributeIterator itr = attributes.attributeIterator();
      while (itr.hasNext()) {
         RecordAttribute ra = itr.nextAttribute();
         if (ra.isKey()) return ra;
      }
      return null;
   }

   /**
    * Obtain the primary record format type assigned to this <code>Record</code>
    * without the part up to and including the first '.'. A null value means that
    * no type has been assigned to this record.
    */
   public String getRecordType() {
      // Strips everything up to and including the first '.', so "A.B.C" gives "B.C". A type
      // without a '.' is returned as is.
      if (recordType != null) {
         int pos = recordType.indexOf('.');
         if (pos != -1) return recordType.substring(pos+1);
         else return recordType;
      }
      return null;
   }

   /**
    * Obtain the full primary record format type assigned to this <code>Record</code>.
    * A null value means that no type has been assigned to this record.
    */
   public String getRecordTypeFull() {
      return recordType;
   }

   /**
    * Set the primary record format type to be assigned to this <code>Record</code>.
    * recordType may be null.
    */
   public void setRecordType(String recordType) {
      this.recordType = recordType;
   }

   /* A queried record becomes MODIFIED as soon as any of its attributes is dirty. */
   public RecordStatus getStatus() {
      // The promotion to MODIFIED is stored. Clearing the attribute dirty flags later does not
      // bring back QUERIED; only setQueried does.
      if (status == RecordStatus.QUERIED) {
         Iterator itr = attributes.iterator();
         while (itr.hasNext()) {
            RecordAttribute attr = (RecordAttribute) itr.next();
            if (attr.isDirty()) {
               status = RecordStatus.MODIFIED;
               break;
            }
         }
      }
      return status;
   }

   public void setNew() {
      setStateRecursive(RecordStatus.NEW);
   }

   public void setQueried() {
      setStateRecursive(RecordStatus.QUERIED);
   }

   public void setRemoved() {
      setStateRecursive(RecordStatus.REMOVED);
   }

   void setStatus(RecordStatus status) {
      this.status = status;
   }


   /**
    * Setting QUERIED clears every attribute's dirty flag, so getStatus will not promote the record
    * again right away. The new status is pushed into aggregate records and into every record of
    * array attributes.
    */
   void setStateRecursive(RecordStatus status) {
      this.status = status;
      RecordAttribute ra;
      for (Iterator rai = attributes.iterator(); rai.hasNext();) {
         ra = (RecordAttribute) rai.next();
         if (status == RecordStatus.QUERIED) {
            ra.clearDirty();
         }
         if (ra.getDataType() == DataType.AGGREGATE) {
            ra.getAggregate().setStateRecursive(status);
         }
         else if (ra.getDataType() == DataType.ARRAY) {
            RecordCollection rc = (RecordCollection)ra.getValue();
            for (Iterator rci = rc.iterator(); rci.hasNext();) {
               ((Record)rci.next()).setStateRecursive(status);
            }
         }
      }
   }

   /**
    * Obtains a tag value which can be used by the program for any purpose (default is null).
    */
   public String getTag() {
      return tag;
   }

   /**
    * Set a tag value that can be used by the program for any purpose (default is null).
    */
   public void setTag(String tag) {
      this.tag = tag;
   }

   /**
    * Returns this <code>Record</code> as a string.
    */
   public String toString() {
      StringBuffer result = new StringBuffer();
      this.toString("", result);
      return result.toString();
   }


   void toString(String padding, StringBuffer result) {
      result.append(padding);
      result.append("<");
      if (getRecordType() != null) result.append(getRecordTypeFull());
      result.append(">");
      RecordStatus sts = getStatus();
      if (sts == RecordStatus.NEW)
         result.append("  *New*");
      else if (sts == RecordStatus.MODIFIED)
         result.append("  *Modified*");
      if (identity != null)
         result.append(" identity=").append(identity);
      if (attributes.size() > 0)
         attributes.toString(padding + "     ", result);
   }

   public void touch() {
      // Unlike getStatus, this marks the record modified even when no attribute is dirty. Other
      // statuses are left unchanged.
      if (status == RecordStatus.QUERIED) {
         /*Set status to MODIFIED without checking
           attributes like getStatus does */
         status = RecordStatus.MODIFIED;
      }
   }

   /**
    * Returns true if this <code>Record</code> is
    * considered as a modified/new/removed record, otherwise false.
    */
   public boolean isDirty() {
      // Goes through getStatus, so the call can change a QUERIED record to MODIFIED as a side
      // effect.
      RecordStatus st = getStatus();
      return st == RecordStatus.NEW ||
            st == RecordStatus.MODIFIED ||
            st == RecordStatus.REMOVED;
   }

   /**
    * Returns an iterator over the attributes in this record.
    */
   public Iterator iterator() {
      return getAttributes().iterator();
   }

   /**
    * Formats a pattern. Each variable of the pattern is substituted with the value
    * of the attribute with the same name, if that attribute exists and has a value.
    */
   public String format(String pattern) {
      // Only variables that name an existing attribute with a value are set, using the value's
      // toString.
      PreparedString ps = new PreparedString(pattern);
      String[] vars = ps.getVariableNames();
      RecordAttribute ra;
      for (int i = 0;i < vars.length;i++) {
         if ((ra = find(vars[i])) != null && ra.hasValue())
            ps.setValue(vars[i],ra.getValue().toString());
      }
      return ps.toString();
   }

   /**
    * The outer buffer has one item named by the full record type. That item's buffer holds the
    * DATA item produced by formatToItem. loadFromBuffer recognises this layout.
    */
   public Buffer formatToBuffer() throws APException {
      Buffer buf = new StandardBuffer();
      Buffer dataBuf = new StandardBuffer();
      buf.addItem(new Item(getRecordTypeFull(),dataBuf));
      dataBuf.addItem(formatToItem());
      return buf;
   }

   public String formatToBufferString() throws APException {
      return new StandardBufferFormatter().format(formatToBuffer());
   }

   /**
    * Loads this <code>Record</code>'s state from a buffer.
    */
   public void loadFromBuffer(Buffer buf) throws APException {
      loadFromBuffer(buf,true,null);
   }

   /**
    * In compat mode, the outer item is unwrapped only when its first nested item is named DATA and
    * has the same type, ignoring any prefix. Otherwise buf itself is treated as the data buffer.
    * With compatMode false it is always unwrapped. The last item of the data buffer is the one
    * parsed.
    */
   void loadFromBuffer(Buffer buf, boolean compatMode, Record srcRecord) throws APException {
      Item itm = buf.getItem(0);
      if (itm != null) {
         String type = itm.getName();
         itm = itm.getBuffer().getItem(0);
         Buffer dataBuf;
         if (!compatMode || (itm != null && itm.getType() != null && typeEquals(itm.getType(),type) &&
                  itm.getName() != null && "DATA".equals(itm.getName()))) {
            dataBuf = buf.getBuffer(0);
         }
         else {
            dataBuf = buf;
         }
         parseItem(dataBuf.getItem(dataBuf.countItems()-1),new ValueFinder(srcRecord),null);
      }

   }

   /**
    * Compares types after dropping the part up to the first '.', so "X.ORDER" and "ORDER" are
    * equal.
    */
   private boolean typeEquals(String type, String type2) {
      int ix;
      if ((ix = type.indexOf('.')) != -1) {
         type = type.substring(ix+1);
      }
      if ((ix = type2.indexOf('.')) != -1) {
         type2 = type2.substring(ix+1);
      }
      return type.equals(type2);
   }

   /**
    * Loads this <code>Record</code>'s state from a serialized buffer string.
    */
   public void loadFromBufferString(String bufferString) throws APException {
      try {
         Buffer buf = new StandardBuffer();
         new StandardBufferFormatter().parse(bufferString,buf);
         loadFromBuffer(buf,true,null);
      }
      catch (BufferFormatException ex) {
         throw new APException(ex.getMessage(), ErrorType.FND_EX, ex);
      }
      catch (IOException ex) {
         throw new APException(ex.getMessage(), ErrorType.IO_EX, ex);
      }
   }

   /* check if an action is set */
   private boolean isActionSet(int action) {
      return (actions & action)!=0;
   }


   /*  set an action unless set*/
   private void setAction(int action) {
      if (!isActionSet(action)) {
         actions|= action;
      }
   }

   /**
    * Indicates whether remove operation is allowed on this record.
    * This method currently only works on records that has just been parsed
    * from an Item hierarchy. For a record that has been created on the
    * client side it will return false.
    */
   public boolean isRemoveAllowed() {
      return isActionSet(REMOVE_ALLOWED);
   }

   /**
    * Looks up attribute values by record identity and attribute name in a source record tree.
    * NULL_VALUE marks an attribute that exists but holds null, while null means not found.
    */
   static class ValueFinder {

      private Record srcRecord;
      private Map<String,Record> recMappings;

      public static final Object NULL_VALUE = new Object();

      public ValueFinder(Record srcRecord) {
         this.srcRecord = srcRecord;
         recMappings = new HashMap<String,Record>();
         if (srcRecord != null) {
            String id = srcRecord.getIdentity();
            if (id != null) recMappings.put(id,srcRecord);
         }
      }

      public Object findValue(String recGuid, String attributeName) {
         // Without a source record every lookup gives null.
         if (srcRecord == null) return null;
         return findValue(srcRecord,recGuid,attributeName);
      }

      private Object findValue(Record rec, String recGuid, String attributeName) {
         // Identities already visited are cached, so later lookups for the same record skip the
         // tree walk.
         if (recMappings.containsKey(recGuid)) {
            rec = recMappings.get(recGuid);
            RecordAttribute attr = rec.find(attributeName);
            if (attr == null) return null;
            Object val = attr.getValue();
            return val == null ? NULL_VALUE : val;
         }
         // Depth-first walk through aggregates and array elements. Records without an identity are
         // skipped. The first non-null result wins.
         for (int i = 0;i<rec.attributes.size();i++) {
            RecordAttribute attr = rec.attributes.get(i);
            if (attr.getDataType() == DataType.AGGREGATE) {
               Record r2 = attr.getAggregate();
               if (r2 == null) continue;
               String id = r2.getIdentity();
               if (id == null) continue;
               recMappings.put(id,r2);
               Object obj = findValue(r2,recGuid,attributeName);
               if (obj != null) return obj;
            }
            else if (attr.getDataType() == DataType.ARRAY) {
               RecordCollection array = attr.getArray();
               if (array == null) continue;
               for (int j = 0;j<array.size();j++) {
                  Record r2 = array.get(j);
                  if (r2 == null) continue;
                  String id = r2.getIdentity();
                  if (id == null) continue;
                  recMappings.put(id,r2);
                  Object obj = findValue(r2,recGuid,attributeName);
                  if (obj != null) return obj;
               }
            }
         }
         return null;
      }

      public boolean haveSourceRecord() {
         return srcRecord != null;
      }
   }


   /*
    This is a utility method which reads the contents of the given file into a newly created byte array.
   */
   private static byte[] readFile(String fileName) throws IOException {
      File file = new File(fileName);
      int size = (int) file.length();
      byte[] data = new byte[size];
      try (FileInputStream in = new FileInputStream(file)) {
         in.read(data);
      }
      return data;
   }

   /*
    This is a utility method which writes contents of the given byte array into the given file.
    */
   private static void writeFile(String fileName, byte[] data) throws IOException{
      try (FileOutputStream fos = new FileOutputStream(fileName)) {
         fos.write(data);
      }
   }
}
