package ifs.fnd.ap;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.Item;
import ifs.fnd.buffer.ItemNotFoundException;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.service.IfsConstants;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * <p>Title: RecordAttribute</p>
 * <p>Description: Represents an attribute of a Record</p>
 * <p>This data model is build on same principal as the Item class in Buffer class hierarchy. RecordAttribute corresponds to an item, where as Record can be compared to Buffer. Like in buffers, Record able to have one or more RecordAttribute. Each RecordAttribute represents once piece of information related to the record.</p>
 */

public final class RecordAttribute implements Cloneable {

    // Attribute name
    private String nameOf = "";
    // Attribute value
    //     this can be a simple value like
    //     java text string, long, double, date, boolean or null
    //     or it can be a collection type like
    //     array, record or string array
    //     see dataType
    private Object value = null;
    // Flag that indicates if value is set to null by user
    // or it is just not set
    private boolean valueSet = false;
    // Value type
    private DataType dataType = DataType.TEXT;
    // Key and Reference flag
    private boolean isKey = false;
    private boolean isRef = false;
    // Attribute domain
    // You may use this field as you like
    private String domain = null;
    // Status Marker
    private RecordAttributeStatus status = RecordAttributeStatus.NONE;
    // Transfer tag
    // to bypass the transfer of an attribute
    // you may set this tag to null
    private Object tag = null;
    private BindVariableDirection bvd;
    // referent for a reference attribute
    private Record referent;

    //Dateformatters
    private static final String DATE_FORMAT_MASK = "yyyy-MM-dd";
    private static final String TIME_FORMAT_MASK = "HH.mm.ss";
    private static final String TIMESTAMP_FORMAT_MASK = "yyyy-MM-dd-HH.mm.ss";
    private SimpleDateFormat df;

    // Bit masks
    private static final int DIRTY = 1;
    /**
     * The masks are distinct powers of two so they can be combined in flags.
     */
    private static final int MANDATORY = 2;
    private static final int UPDATE_ALLOWED = 4;

    /**
     * A new attribute starts as updatable, not dirty and not mandatory.
     */
    private int flags = UPDATE_ALLOWED;

    // Constructors

    public RecordAttribute() {
    }

    public RecordAttribute(String nameOf) {
        this.nameOf = (nameOf == null) ? "" : nameOf;
    }

    public RecordAttribute(String nameOf, String value) {
        // The cast makes the conditional type Object so the call reaches the Object constructor;
        // without it this constructor would call itself.
        this(nameOf, (value == null) ? null : (Object) value);
    }

    public RecordAttribute(String nameOf, long value) {
        this(nameOf, Long.valueOf(value));
    }

    public RecordAttribute(String nameOf, double value) {
        this(nameOf, Double.valueOf(value));
    }

    public RecordAttribute(String nameOf, BigDecimal value) {
        this(nameOf, (value == null) ? null : (Object) value);
    }

    public RecordAttribute(String nameOf, boolean value) {
        this(nameOf, Boolean.valueOf(value));
    }

    public RecordAttribute(String nameOf, byte[] value) {
        // A byte array is wrapped in Bytedata, the only binary class checkDataType accepts.
        this(nameOf, (value == null) ? null : new Bytedata(value));
    }

    public RecordAttribute(String nameOf, Date value) {
        this(nameOf, (value == null) ? null : (Object) value);
    }

    public RecordAttribute(String nameOf, Bytedata value) {
        this(nameOf, (value == null) ? null : (Object) value);
    }

    RecordAttribute(String nameOf, RecordCollection rc) {
        this(nameOf, (Object) rc);
    }

    RecordAttribute(String nameOf, Record rec) {
        this(nameOf, (Object) rec);
    }

    RecordAttribute(String nameOf, Object value) {
        this.nameOf = (nameOf == null) ? "" : nameOf;
        this.value = value;
        this.valueSet = true;
        // The data type follows the value's Java class; a null value gives TEXT.
        checkDataType(); // May change the data type
    }

    /**
     * Create a clone of the RecordAttribute
     *
     * @return The new clone
     */
    public Object clone() {

        RecordAttribute result = new RecordAttribute();
        result.setNameOf(getNameOf());
        result.setDomain(domain);
        result.setDataType(getDataType());
        result.setIsKey(isKey());
        result.setIsReference(isReference());
        result.valueSet = this.valueSet;
        result.setTag(getTag());

        // setReferent replaces the domain copied above with the domain of the referent's key
        // attribute, or null; the value it sets is then replaced by the value copy below when this
        // attribute has a value.
        if (referent != null) {
            // indicates that this is a reference type attribute
            // first clone the reference
            result.setReferent((Record) referent.clone());
        }

        // Cloning of value
        if (hasValue()) {
            // this can be a simple value like
            // java text string, long, double, date, boolean or null
            // or it can be a collection type like
            // array, aggregate or condition
            if (dataType == DataType.ARRAY) {
                // If ArrayType
                // cloning of RecordCollection required
                result.setValue(getArray().clone());
            } else if (dataType == DataType.AGGREGATE) {
                // if Record type
                // cloning of Record required
                result.setValue(getAggregate().clone());
            } else if ((dataType == DataType.ALPHA) ||
                       (dataType == DataType.TEXT) ||
                       (dataType == DataType.LONG_TEXT) ||
                       (dataType == DataType.ENUM)) {
                // Strings are read_only
                result.setValue(getString());
            } else if (dataType == DataType.INTEGER) {
                result.setValue(Long.valueOf(getLong()));
            } else if (dataType == DataType.FLOAT) {
                result.setValue(Double.valueOf(getDouble()));
            } else if (dataType == DataType.DECIMAL) {
                // Going through toString keeps both unscaled value and scale, so 1.50 stays 1.50.
                result.setValue(new BigDecimal(getString()));
            } else if (dataType == DataType.BOOLEAN) {
                result.setValue(Boolean.valueOf(getBoolean()));
            } else if (dataType == DataType.BINARY) {
                result.setValue(getBinary().clone());
            } else if ((dataType == DataType.TIMESTAMP) || (dataType == DataType.DATE)
                    || (dataType == DataType.TIME)) {
                // Date is mutable, so a new instance keeps the clone from sharing it with the
                // source.
                result.setValue(new Date(getDate().getTime()));
            }
            // setValue derives the type from the value's class (DATE and TIME become TIMESTAMP)
            result.setDataType(getDataType());
        }

        if (isDirty()) {
            result.makeDirty();
        }

        // setValue above resets the status to NONE and marks the clone dirty, so the source status
        // is copied only after every value is set; moving this earlier would lose it.
        result.setStatus(getStatus());

        return result;
    }

    /**
     * Remove from query-result set. 
     */
    public void excludeQueryResult() {
        this.status = RecordAttributeStatus.QUERY_EXCLUDE;
    }

    /**
     * Includes attribute in the query result. This operation is only valid for RecordQuery's.
     */
    public void includeQueryResult() {
        this.includeQueryResult(RecordAttributeStatus.QUERY_INCLUDE);
    }

    /**
     * Includes attribute in the query result. 
     * This operation is only valid for RecordQuery's.
     * 
     * @param includeAs The RecordAttributeStatus to mark the attribute with. Valid states are all but QUERY_EXCLUDE and NONE.
     */
    public void includeQueryResult(RecordAttributeStatus includeAs) {
        // The two invalid statuses are ignored without an error and the current status is kept.
        if (includeAs == RecordAttributeStatus.QUERY_EXCLUDE
            || includeAs == RecordAttributeStatus.NONE) {
            return; // Illegal argument - do nothing!
        }

        this.status = includeAs;
    }

    /**
     * Helper method for creation of reusable SimpleDateFormat objects. A new object is creation if needed,
     * else an existing is reused. The returned SimpleDateFormat object will be enabled to read the supplied
     * DataType.
     * 
     * @param dt The DataType requested, valid values are: DataType.DATE, DataType.TIME and DataType.TIMESTAMP
     * 
     * @return A DateFormat object enabled as described above.
     */
    private DateFormat getDateFormat(DataType dt) {
        // SimpleDateFormat is not thread safe; one instance is kept per attribute
        if (df == null) {
            // One instance per attribute serves all three types by switching its pattern on each
            // call; on the first call any other type leaves df null and null is returned.
            // Locale.US keeps the text independent of the default locale.
            if (dt == DataType.DATE) {
                df = new SimpleDateFormat(DATE_FORMAT_MASK, Locale.US);
            } else if (dt == DataType.TIME) {
                df = new SimpleDateFormat(TIME_FORMAT_MASK, Locale.US);
            } else if (dt == DataType.TIMESTAMP) {
                df = new SimpleDateFormat(TIMESTAMP_FORMAT_MASK,
                                          Locale.US);
            }
        } else {
            if (dt == DataType.DATE) {
                df.applyPattern(DATE_FORMAT_MASK);
            } else if (dt == DataType.TIME) {
                df.applyPattern(TIME_FORMAT_MASK);
            } else if (dt == DataType.TIMESTAMP) {
                df.applyPattern(TIMESTAMP_FORMAT_MASK);
            }
        }
        return df;
    }

    /**
     * Checks if the datatype of the node is of compound type
     *
     * @return true if the node is a Record, array or condtional
     */
    public boolean isCompound() {
        // Query conditions hold a Record value and count as compound, so getString throws for
        // them.
        return ((dataType == DataType.ARRAY) || (dataType == DataType.AGGREGATE) ||
                (this.isQueryCondition()));
    }

    /**
     * Checks if the key flag of the attribute is set
     *
     * @return true if the attribute is a key
     */
    public boolean isKey() {
        return isKey;
    }

    public boolean isReference() {
        return isRef;
    }

    /**
     * Checks if the datatype of the node is a query condition
     *
     * @return true if the node is a Condition in a QuesryRecord
     */
    public boolean isQueryCondition() {
        return ((dataType == DataType.SIMPLE_CONDITION) ||
                (dataType == DataType.COMPOUND_CONDITION) ||
                (dataType == DataType.DETAIL_CONDITION));
    }

    /**
     * Checks if the datatype of the node is a simple value
     *
     * @return true if the node is a String or a numeric value
     */
    public boolean isSimple() {
        return (!isCompound());
    }

    /**
     * Checks if the attribute is mandatory
     * 
     * @return True if the attribute is mandatory, i.e. if the data<code>status</code> containes an 'M'.
     */
    public boolean isMandatory() {
        return isFlagSet(MANDATORY);
    }

    /**
     * Checks if updates for the attribute is allowed
     * 
     * @return True if the attribute can be updated, false if not.
     */
    public boolean isUpdateAllowed() {
        return isFlagSet(UPDATE_ALLOWED);
    }

    /**
     * Returns the datatype of the node. Be aware that this method is subjective to Buffer implementation of DataAPI.
     * Iteration of the FND DataAPI standard yield DATA types that differ from buffers in some aspects. 
     * Notably array and aggregates have the same datatype is not compound state (that is collection size>1).
     *  
     * See also 'isCompound', DataType.ARRAY and DataType.AGGREGATE
     * 
     * @return The DataType that reflects the nature of this node.
     */
    public DataType getDataType() {
        return dataType;
    }

    /**
     * Returns the datatype of the node. Be aware that this is not the same as the DataType method, this method will reflect the
     * values previously set though the parseItem methods.
     *  
     * The return value is the type-string associated with the item.
     * 
     * @return The type string associated with the node
     */
    private String getDataTypeAsString() {
        // Only ALPHA, TEXT and INTEGER types get the 'K' or 'R' suffix; a reference of those types
        // that has a referent is marked "REFERENCE" instead, and every other type is sent without
        // any key or reference marker.
        String dt = this.dataType.getTypeMarker();
        if (this.isKey()) {
            if (((this.dataType == DataType.ALPHA) ||
                 (this.dataType == DataType.TEXT) || (this.dataType == DataType.INTEGER)))
                dt += 'K';
        } else if (this.isReference()) {
            if (((this.dataType == DataType.ALPHA) ||
                 (this.dataType == DataType.TEXT) || (this.dataType == DataType.INTEGER))) {
                if (referent == null)
                {
                    dt += 'R';
                }
                else
                {
                    return("REFERENCE");
                }
            }
        }
        return dt;
    }

    public void setBindVariableDirection(BindVariableDirection dir) {
        this.bvd = dir;
    }

    /**
     * Sets the datatype for the node. 
     * Be careful if you use this method, it will effect how the node is transferred for communication with a IFS/App server.
     * 
     * @param dataType THe DataType to use
     */
    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns the domain of the attribute DO NOT MIX WITH REFERENT
     *
     * The domain field in the ItemAttribute was designed to hold a value that in a reference or key context would be appended to the object. This helps to solve problems where an attribute
     * is indeed unique but only within a given domain, typically this is valid where a 'central model' spans
     * several systems.
     *
     * Note in constrast to the referent object feature the 'domain' is a more low level key representation, close to the Buffer that it really is. Think of the domain in very simplistic terms and you will
     * not go wrong.
     * 
     * @return The domain of the attribute
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Formats the node to a Item of the corresponding Buffer or Item hierarchy
     *
     * @return the Item that represents the node
     */
    public Item formatToItem() throws APException {
        Item tmpItm;
        Item attrItm = new Item(getNameOf());

        attrItm.setStatus(this.getStatusAsString());
        attrItm.setType(this.getDataTypeAsString());

        // Domain text is appended only for keys and references with a domain, and only to ALPHA,
        // INTEGER, LONG_TEXT and plain TEXT values: value "10" with domain "X" is written as
        // "10^X".
        String sDomain = ((this.isKey() || this.isReference()) && getDomain() != null)
                         ? '^' + getDomain() : "";

        // add the value
        if (valueSet) {
            if (this.hasValue()) {
                if (this.isQueryCondition()) {
                    Record cond = this.getCondition();
                    Iterator itr = cond.getAttributes().iterator();
                    Buffer buf = new StandardBuffer();
                    while (itr.hasNext()) {
                        buf.addItem(((RecordAttribute) itr.next()).formatToItem());
                    }
                    attrItm.setValue(buf);
                } else if (dataType == DataType.ARRAY) {
                    attrItm.setValue(this.getArray().formatToBuffer());
                } else if (dataType == DataType.AGGREGATE) {
                    // we have an aggregate child
                    // create a wrapper buffer
                    Buffer buf = new StandardBuffer();
                    // put the item with the aggregate data in the wrapper
                    buf.addItem(this.getAggregate().formatToItem());
                    attrItm.setValue(buf);
                } else if (dataType == DataType.ALPHA || dataType == DataType.INTEGER ||
                           dataType == DataType.LONG_TEXT) {
                    // Simple type
                    attrItm.setValue(this.getString() + sDomain);
                } else if (dataType == DataType.TEXT) {
                    // A TEXT reference with a referent is written as a nested buffer instead of a
                    // string, so the referent record travels with the value.
                    if (isReference() && referent != null) {
                        // need a TR buffer type
                        Buffer refBuf = new StandardBuffer();
                        attrItm.setValue(refBuf);

                        tmpItm = new Item("VALUE");
                        tmpItm.setType("TR");
                        tmpItm.setValue(this.getValue());
                        refBuf.addItem(tmpItm);

                        tmpItm = new Item("DOMAIN");
                        tmpItm.setValue(this.getDomain());
                        refBuf.addItem(tmpItm);

                        tmpItm = this.referent.formatToItem();
                        tmpItm.setName("REFERENT");
                        refBuf.addItem(tmpItm);

                    } else
                        attrItm.setValue(this.getString() + sDomain);
                } else if (dataType == DataType.DECIMAL || dataType == DataType.FLOAT ||
                           dataType == DataType.ENUM) {
                    // Simple type
                    attrItm.setValue(this.getString());
                } else if (dataType == DataType.BOOLEAN) {
                    // "true" is written as "TRUE"; Boolean.valueOf on the reading side ignores
                    // case, so the value survives a round trip.
                    attrItm.setValue(this.getString().toUpperCase());
                } else if (dataType == DataType.BINARY) {
                    attrItm.setValue(this.getBinary().getDataAsString(Bytedata.ENC_B64));
                } else if (dataType == DataType.TIMESTAMP || dataType == DataType.TIME ||
                           dataType == DataType.DATE) {
                    attrItm.setValue(this.getDateFormat(dataType).format(this.getDate()));
                }
            } else { // value is not set
                // A key or reference without a value is written as "" or "^X", so the domain
                // survives; parseItem reads "^X" back as a null value with domain "X".
                if (this.isKey() || this.isReference())
                    attrItm.setValue(sDomain);
                else
                    attrItm.setValue(null);
            }
        }
        return attrItm;
    }

    /**
     * Gets the identity of the attribute. An identity for references and keys is the reference to the object the attribute represents - not to be confused with the value for the attribute.
     * 
     * @return An identity string, on the form {VALUE}^{DOMAIN}
     */
    public String getIdentity() {
        return this.getIdentity('^');
    }

    /**
     * Gets the identity of the attribute using the given separator character.
     * 
     * See also getIdentity().
     * 
     * @param sepChar The separator character.
     * @return The identity as a string.
     */
    private String getIdentity(char sepChar) {
        if (!this.isKey() && !this.isReference()) {
            throw new IllegalStateException("Only keys and references have identities");
        }

        // The value must be non-null here. Value "42" with domain "D" gives "42^D"; a null domain
        // gives "42^", which setIdentitiy reads back as an empty domain, not null.
        StringBuilder id = new StringBuilder(value.toString());
        id.append(sepChar);

        if (domain != null)
            id.append(domain);

        return id.toString();
    }

    /**
     * Sets the identitiy value for a given attribute. An identity is only valid for keys and reference types. 
     *   
     * See also getIdentity().
     * 
     * @param identity A string following the same syntax as used for 'getIdentity'. Must not be null.
     * @see getIdentity()
     */
    public void setIdentitiy(String identity) {
        int pos;

        if (identity == null) {
            throw new IllegalArgumentException("'identity' may not be a null value");
        }

        if (!this.isKey() && !this.isReference()) {
            throw new IllegalStateException("Only keys and references have identities");
        }

        // The last '^' separates value from domain, so "A^B^C" gives value "A^B" and domain "C";
        // setValue then marks the attribute dirty and sets the data type to TEXT.
        pos = identity.lastIndexOf('^');
        if (pos != -1) {
            setValue(identity.substring(0, pos));
            setDomain(identity.substring(pos + 1));
        } else {
            throw new IllegalArgumentException(
                    "'identity' is not a valid identity string [no '^' character could found]");
        }
    }

    /**
     * Parses the Item to fill the information with the Item. Internally has the same behavior as calling parseItem(attributeItem, null, null);
     *
     * Without a value finder and record identity "nochange" attributes cannot be resolved.
     * 
     * @param attributeItem The Item that will be used to fill in data
     */
    public void parseItem(Item attributeItem) throws APException {
        this.parseItem(attributeItem, null, null);
    }

    void parseItem(Item attributeItem, Record.ValueFinder valueFinder, String recGuid) throws APException {

        Item valueItem;

        this.setNameOf(attributeItem.getName());
        this.setDataType(DataType.getInstance(attributeItem.getType()));
        // Key and reference flags must be known before the value is read, because the branches
        // below split on isReference and isKey.
        this.setKeyNReference(attributeItem.getType());

        if (attributeItem.isValueSet()) {
            if (attributeItem.isCompound() && !this.isReference()) {
                if (this.isQueryCondition()) {
                    Record rec = new Record();
                    rec.parseItem(attributeItem, valueFinder, recGuid);
                    this.setValueNoDirty(rec, false);
                } else if ((attributeItem.getType() == null) || (this.getDataType() == DataType.ARRAY)) { //this is a collection
                    RecordCollection rc = new RecordCollection();
                    rc.parseBuffer(attributeItem.getBuffer(), valueFinder, recGuid);
                    this.setValueNoDirty(rc, false);
                } else { //this is an aggregate
                    if (this.getDataType() == DataType.AGGREGATE) {
                        Record rec = new Record();
                        try {
                            // The aggregate sits in a wrapper buffer under the name "DATA"; if
                            // that item is missing the parse fails.
                            rec.parseItem(attributeItem.getBuffer().getItem("DATA"),
                                          valueFinder, recGuid);
                        } catch (ItemNotFoundException e) {
                            throw new APException(e.getMessage(), ErrorType.FND_EX, e);
                        }
                        this.setValueNoDirty(rec, false);
                    } else { //we have an unknown array
                        RecordCollection rc = new RecordCollection();
                        rc.parseBuffer(attributeItem.getBuffer(), valueFinder, recGuid);
                        // setValue marks the attribute dirty and runs checkDataType, which sets
                        // the type to ARRAY; the dirty flag is decided again by setStatusNDirty at
                        // the end.
                        this.setValue(rc);
                    }
                }
            } else {
                // A compound reference item is a nested buffer holding VALUE, DOMAIN and REFERENT
                // items, the same layout formatToItem writes for a TEXT reference with a referent.
                if (isReference() && attributeItem.isCompound()) {
                    // item is compound and represents a reference
                    // we assume this is a ItemAttribute of type TR
                    // this means that we need to find the value member in the buffer
                    valueItem = attributeItem.getBuffer().findItem("VALUE");
                } else {
                    // item is not compound and represents a simple attribute
                    valueItem = attributeItem;
                }

                String sValue = valueItem.getString();
                if (sValue == null) {
                    // We may have an array of numbers with a null value entry
                    if (this.dataType == DataType.ARRAY) {
                        // A null entry for an array is stored as an empty collection rather than
                        // as null.
                        this.setValueNoDirty(new RecordCollection(), false);
                    } else {
                        setValueNoDirty(sValue, false);
                    }
                } else { // not null
                    if (isReference() && attributeItem.isCompound()) {
                        // item is compound and represents a reference
                        // we assume this is a ItemAttribute of type TR
                        // this means that we need to find the value member in the buffer
                        if (valueItem != null) {
                            sValue = valueItem.getString();
                        }

                        // read the optional domain if there's any
                        Item tmpItem = attributeItem.getBuffer().findItem("DOMAIN");
                        if (tmpItem != null)
                            domain = tmpItem.getString();

                        // We retrieve the referent the same way!
                        tmpItem = attributeItem.getBuffer().findItem("REFERENT");
                        if (tmpItem != null) {
                            this.referent = new Record();
                            referent.parseItem(tmpItem, valueFinder, recGuid);
                        } else { // no REFERENT tag
                            this.referent = null;
                        }

                    } else if (isKey() || isReference()) {
                        // not compound and is a simple key condition
                        // search for an ^Domain after the Value
                        int pos = sValue.lastIndexOf('^');
                        if (pos != -1) {
                            // read domain
                            String dom = sValue.substring(pos + 1);
                            if (dom != null) {
                                if (dom.length() < 1) {
                                    dom = null;
                                }
                                setDomain(dom);
                            }
                            // remove Domain from Value
                            sValue = sValue.substring(0, pos);

                            if (sValue != null) {
                                if (sValue.length() < 1) {
                                    sValue = null;
                                }
                            }
                        }
                    }
                    // The false argument keeps the data type read from the item type;
                    // checkDataType would turn an ALPHA string into TEXT and a DATE or TIME value
                    // into TIMESTAMP.
                    try {
                        // Convert string to correct data type

                        if (dataType == DataType.ALPHA || dataType == DataType.TEXT ||
                            dataType == DataType.LONG_TEXT || dataType == DataType.ENUM) {
                            setValueNoDirty(sValue, false);
                        } else if (dataType == DataType.INTEGER) {
                            // A malformed number throws NumberFormatException, which is not a
                            // ParseException and so leaves this method unwrapped; only date parse
                            // failures become APException.
                            setValueNoDirty(new Long(sValue), false);
                        } else if (dataType == DataType.DECIMAL) {
                            setValueNoDirty(new BigDecimal(sValue), false);
                        } else if (dataType == DataType.FLOAT) {
                            setValueNoDirty(new Double(sValue), false);
                        } else if (dataType == DataType.BOOLEAN) {
                            setValueNoDirty(Boolean.valueOf(sValue), false);
                        } else if (dataType == DataType.BINARY) {
                            // avoid direct binary transfer - convert to Bytedata
                            String sType = attributeItem.getType();
                            if (sType != null && sType.equals("R.B64")) {
                                setValueNoDirty(new Bytedata(sValue, Bytedata.ENC_B64),
                                                false);
                            } else if ((sType != null && "R.HEX".equals(sType)) ||
                                ("R").equals(sType)) {
                                setValueNoDirty(new Bytedata(sValue, Bytedata.ENC_HEX), false);
                            }
                        } else if ((dataType == DataType.TIMESTAMP) ||
                                   (dataType == DataType.DATE) || (dataType == DataType.TIME)) {
                            // The fixed US-locale masks mean DATE text must be year-month-day with
                            // hyphens, TIME uses dots between hours, minutes and seconds, and
                            // TIMESTAMP joins the two with a hyphen.
                            setValueNoDirty(this.getDateFormat(dataType).parse(sValue), false);
                        } else {
                            setValueNoDirty(sValue, false);
                        }
                    } catch (ParseException ex) {
                        throw new APException(ex.getMessage(), ErrorType.UNKNOWN_EX, ex);
                    }
                }
            }
        } else if (attributeItem.isValueUnchanged()) {
            // "Missing value"
            // lookup value
            if (recGuid == null) {
                throw new APException("Unable to find value for unchanged attribute value [" +
                                      "missing identity for current record].", ErrorType.EXCEPTION_EX);
            }
            if (valueFinder == null || !valueFinder.haveSourceRecord()) {
                throw new APException("Unable to find value for unchanged attribute value [" +
                                      "missing source record].", ErrorType.EXCEPTION_EX);
            }

            Object val = valueFinder.findValue(recGuid, attributeItem.getName());
            if (val == null) {
                throw new APException("Unable to find value for unchanged attribute value [" +
                                      attributeItem.getName() + "].", ErrorType.EXCEPTION_EX);
            }

            // if the value is set to 'null'  'NULL_VALUE' is set as vlaue.
            if (val == Record.ValueFinder.NULL_VALUE)
                val = null;

            // Nested records and collections are cloned so this attribute never shares structure
            // with the source record.
            if (val instanceof Record) {
                this.setValueNoDirty(((Record) val).clone(), false);
            } else if (val instanceof RecordCollection) {
                this.setValueNoDirty(((RecordCollection) val).clone(), false);
            } else {
                this.setValueNoDirty(val, false);
            }
        }

        // Runs last on purpose: the status and dirty flag set here replace whatever the value
        // setters above left behind, since setValueNoDirty resets the status to NONE and setValue
        // for an unknown array marks the attribute dirty.
        this.setStatusNDirty(attributeItem.getStatus());
    }

    /**
     * Returns the name of the attribute
     *
     * @return The name assigned to the attribute
     */
    public String getNameOf() {
        return nameOf;
    }

    /**
     * Set the domain of the attribute DO NOT MIX WITH REFERENT
     *
     * For more information see {getDomain}
     * 
     * @param domain The domain to set for this attribute
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Set the key flag for the attribute
     *
     * @param yes Key flag to be set
     */
    public void setIsKey(boolean yes) {
        // Key and reference are mutually exclusive; setting either one clears the other.
        isKey = yes;
        // A reference attribute cannot be a key
        if (isKey)
            isRef = false;
    }

    /**
     * Set the reference flag for the attribute
     *
     * @param yes Reference flag to be set
     */
    public void setIsReference(boolean yes) {
        isRef = yes;
        // A key attribute cannot be a refecence
        if (isRef)
            isKey = false;
    }

    /**
     * Sets the name for the attribute
     *
     * @param nameOf The name to be set for the attribute
     */
    public void setNameOf(String nameOf) {
        this.nameOf = (nameOf == null) ? "" : nameOf;
    }

    /**
     * Returns the nested record assigned to the attribute
     *
     * @return The record value if attribute is a Record type, otherwise throws an exception
     */
    public Record getAggregate() {
        if (getDataType() == DataType.AGGREGATE) {
            if (hasValue()) {
                return (Record) value;
            } else {
                return null;
            }
        } else {
            throw new IllegalStateException("The value is not an aggregate");
        }
    }

    Record getCondition() {
        if (this.isQueryCondition()) {
            if (hasValue()) {
                return (Record) value;
            } else {
                return null;
            }
        } else {
            throw new IllegalStateException("The value is not a query condition");
        }
    }

    /**
     * Gets the RecordCollection of the attribute
     *
     * @return The RecordCollection corresponding to the value
     */
    public RecordCollection getArray() {
        if (getDataType() == DataType.ARRAY) {
            if (hasValue()) {
                return (RecordCollection) value;
            } else {
                return null;
            }
        } else {
            throw new IllegalStateException("The value is not an array");
        }
    }

    /**
     * Returns the binary value
     *
     * @return The Bytedata representation of the value
     */
    public Bytedata getBinary() {
        // Unlike getArray and getAggregate, a null value throws here instead of returning null.
        if (hasValue() && getDataType() == DataType.BINARY) {
            return (Bytedata) value;
        } else {
            throw new IllegalStateException("The value is not binary");
        }
    }

    public BindVariableDirection getBindVariableDirection() {
        return bvd;
    }

    /**
     * Returns the value converted into a boolean
     *
     * @return The boolean representation of the value
     */
    public boolean getBoolean() {
        if (hasValue() && getDataType() == DataType.BOOLEAN) {
            return ((Boolean) getValue()).booleanValue();
        } else {
            throw new IllegalStateException("The value is not a Boolean");
        }
    }

    /**
     * Returns the value converted into a java.util.Date
     *
     * @return The date representation of the value
     */
    public Date getDate() {
        if ((getDataType() == DataType.TIMESTAMP) || (getDataType() == DataType.DATE) ||
            (getDataType() == DataType.TIME)) {
            // we may return null
            if (hasValue()) {
                return (Date) this.getValue();
            } else {
                return null;
            }
        } else if (getDataType() == DataType.INTEGER) {
            if (hasValue()) {
                // An INTEGER is read as milliseconds since the epoch, so 0 gives the epoch
                // instant.
                return new Date(this.getLong());
            } else {
                return null;
            }
        } else {
            throw new IllegalStateException("The value cannot be converted into a Date");
        }
    }

    /**
     * Returns the value converted into a double
     *
     * @return The double representation of the value
     */
    public double getDouble() {
        if (hasValue() && getDataType() == DataType.FLOAT) {
            return ((Double) getValue()).doubleValue();
        } else if (hasValue() && getDataType() == DataType.DECIMAL) {
            return (getBigDecimal()).doubleValue();
        } else if (hasValue() && getDataType() == DataType.INTEGER) {
            // The long is widened to double, which is exact only up to a magnitude of 2^53.
            return (this.getLong());
        } 
        else {
            throw new IllegalStateException("The value cannot be converted into a double");
        }
    }

    /**
     * Returns the value converted into a BigDecimal
     *
     * @return The BigDecimal representation of the value
     */
    public BigDecimal getBigDecimal() {
        // FLOAT values go through Double.toString, so 0.1 becomes BigDecimal 0.1 rather than the
        // exact binary expansion of the double.
        if (getDataType() == DataType.DECIMAL) {
            // we may return null
            return hasValue() ? (BigDecimal) this.getValue() : null;
        } else if ((getDataType() == DataType.FLOAT) ||
                   (getDataType() == DataType.INTEGER)) {
            // we may return null
            return hasValue() ? new BigDecimal(this.getString()) : null;
        } else {
            throw new IllegalStateException("The value cannot be converted into a BigDecimal");
        }
    }

    /**
     * Returns the value converted into a long
     *
     * @return The long representation of the value
     */
    public long getLong() {
        if (hasValue() && getDataType() == DataType.INTEGER) {
            return ((Long) getValue()).longValue();
        } else if (hasValue() && ((getDataType() == DataType.TIMESTAMP) ||
                                  (getDataType() == DataType.DATE) ||
                                  (getDataType() == DataType.TIME))) {
            return (this.getDate()).getTime();
        } else if (hasValue() && getDataType() == DataType.FLOAT) {
            // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2; NaN gives 0 and
            // values beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
            return ((long) this.getDouble());
        } else if (hasValue() && getDataType() == DataType.DECIMAL) {
            // longValue drops any fraction, and for values beyond the long range only the
            // low-order 64 bits are kept.
            return this.getBigDecimal().longValue();
        }
        else {
            throw new IllegalStateException("The value cannot be converted into a long");
        }
    }

    /**
     * Accessor for the referent object. That is the record that is the target for a reference
     * relation.
     * 
     * @return The reference, or null if none.
     */
    public Record getReferent() {
        return referent;
    }

    /**
     * Modifier for the reference.
     * 
     * @param referent The reference record. NB the record will be kept as passed no cloning takes places.
     */
    public void setReferent(Record referent) {
        this.referent = referent;
        //referent get domain und key value
        if (this.referent == null) {
            // Remove keyvalue and domain
            this.setValue((Object) null);
            this.setDomain(null);

        } else {
            // The value and domain are taken from the referent's key attribute; setValue marks
            // this attribute dirty and derives the data type from the key value's Java type, with
            // TEXT for null.
            RecordAttribute ra = referent.getKeyAttribute();
            if (ra == null) {
                // no key we remove from current recordattribute
                this.setValue((Object) null);
                this.setDomain(null);
            } else {
                // use keyvalue
                this.setValue(ra.getValue());
                this.setDomain(ra.getDomain());
            }
        }
    }

    /**
     * Returns the value converted into a String. If the return value is null the attribute does not contain a value.
     *
     * @return The string representation of the value
     */
    public String getString() {
        // Compound values have no string form and throw instead of returning null.
        if (isSimple()) {
            if (hasValue()) {
                DataType dt = getDataType();
                if ((dt == DataType.DATE) || (dt == DataType.TIME) ||
                    (dt == DataType.TIMESTAMP)) {

                    return (this.getDateFormat(dt).format(this.getDate()));

                } else {
                    return getValue().toString();
                }
            } else {
                return null;
            }
        } else {
            throw new IllegalStateException("The value is not a simple value");
        }
    }

    /**
     * Returns the value of the attribute
     *
     * @return The value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Get the value for a query. If the attribute is marked by QUERY_INCLUDE
     * then the value is returned, else null.
     * 
     * @return The value or null.
     */
    public Object getQueryValue() {
        // Only exactly QUERY_INCLUDE returns the value; other statuses passed to
        // includeQueryResult(includeAs) yield null here.
        if (this.status == RecordAttributeStatus.QUERY_INCLUDE) {
            return this.value;
        }

        return null;
    }

    /**
     * Inquires if the attribute has a value.
     *  
     * @return True if the attribute have a value
     */
    public boolean hasValue() {
        // This tests the value only: an explicitly set null also reports no value.
        return (getValue() != null);
    }

    /**
     * Sets the value of the attribute
     *
     * @param value The value to set
     */
    public void setValue(long value) {
        this.setValue(Long.valueOf(value));
    }

    /**
     * Sets the value of the attribute whithout marking the attribute dirty
     *
     * @param value The value to set
     */
    public void setValueNoDirty(long value) {
        this.setValueNoDirty(Long.valueOf(value));
    }

    /**
     * Sets the value of the attribute
     *
     * @param value The value to set
     */
    public void setValue(double value) {
        this.setValue(Double.valueOf(value));
    }

    /**
     * Sets the value of the attribute whithout marking the attribute dirty
     *
     * @param value The value to set
     */
    public void setValueNoDirty(double value) {
        this.setValueNoDirty(Double.valueOf(value));
    }

    /**
     * Sets the value of the attribute
     *
     * @param value The value to set
     */
    public void setValue(BigDecimal value) {
        this.setValue((Object) value);
    }

    /**
     * Sets the value of the attribute whithout marking the attribute dirty
     *
     * @param value The value to set
     */
    public void setValueNoDirty(BigDecimal value) {
        this.setValueNoDirty((Object) value);
    }

    /**
     * Sets the value of the attribute
     *
     * @param value The value to set
     */
    public void setValue(boolean value) {
        this.setValue(Boolean.valueOf(value));
    }

    /**
     * Sets the value of the attribute without marking the attribute dirty
     *
     * @param value The value to set
     */
    public void setValueNoDirty(boolean value) {
        this.setValueNoDirty(Boolean.valueOf(value));
    }

    /**
     * Sets the value of the attribute
     *
     * @param value The value to set
     */
    public void setValue(Date value) {
        this.setValue((Object) value);
    }

    /**
     * Sets the value of the attribute whithout marking the attribute dirty
     *
     * @param value The value to set
     */
    public void setValueNoDirty(Date value) {
        this.setValueNoDirty((Object) value);
    }

    /**
     * Sets the value of the attribute
     *
     * @param value The value to set
     */
    public void setValue(String value) {
        this.setValue((Object) value);
    }

    /**
     * Sets the value of the attribute whithout marking the attribute dirty
     *
     * @param value The value to set
     */
    public void setValueNoDirty(String value) {
        this.setValueNoDirty((Object) value);
    }

    /**
     * Sets the value of the attribute
     *
     * @param value The value to set
     */
    void setValue(Object value) {
        setValueNoDirty(value);
        makeDirty();
    }

    /**
     * Sets the value of the attribute whithout marking the attribute dirty
     *
     * @param value The value to set
     */
    void setValueNoDirty(Object value) {
        this.setValueNoDirty(value, true);
    }

    /**
     * Sets the value of the attribute in no change state. 
     * Always use checkDataType unless you are absolutely sure that the object type 
     * and datatype field are in sync in the case where a Record or Recordcollection 
     * is used in a context different than a combined Record/Recordcollection structure. 
     * parseItem methods are an example where checkDataType should be false.
     * 
     * See also: setValueNoDirty(Object value). 
     * 
     *  
     * @param value Object to be used as the value of the attribute.
     * @param checkDataType Runs checkDataType if true. Unless you are certain that the datatype setting is correct it is recommended to call 
     *         this method with checkDataType set to true.
     */
    void setValueNoDirty(Object value, boolean checkDataType) {
        this.value = value;
        this.valueSet = true;
        // Every value assignment clears the status to NONE, so a caller that needs a status must
        // set it afterwards.
        this.setStatus(RecordAttributeStatus.NONE);
        if (checkDataType) {
            this.checkDataType(); // May change the data type
        }
    }

    /**
     * Set the value for qeury purpose. This will alter to status to QUERY_INCLUDE.
     * 
     * @param value The value to set.
     */
    public void setQueryValue(Object value) {
        // Unlike setValueNoDirty, this neither runs checkDataType nor touches the dirty flag, so
        // the data type stays as it was.
        this.value = value;
        this.valueSet = true;
        this.status = RecordAttributeStatus.QUERY_INCLUDE;
    }

    /**
     * Returns status of the attribute
     *
     * @return The status of the attribute
     */
    public RecordAttributeStatus getStatus() {
        return this.status;
    }

    /**
     * Sets status for the attribute
     *
     * @param status Status to be set for the attribute
     */
    public void setStatus(RecordAttributeStatus status) {
        this.status = status;
    }

    /**
     * Returns the tag value
     * Tag information is transported when cloning
     *
     * @return The tag value of the attribute
     */
    public Object getTag() {
        return tag;
    }

    /**
     * Sets the tag of the attribute
     * Tag information is transported when cloning
     *
     * @param tag The tag value to be set
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Returns a description of the Attribute by using the tree representation
     * 
     * @return String representation of the attribute.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        this.toString("", result);
        return result.toString();
    }

    /**
     * Package local method to allow nested Records/Collections to print indented tree. User code should only use the public 'toString' method, see it for
     * details.
     * 
     * @param padding The padding to prepend each line of output.
     * @param result The result buffer
     */
    void toString(String padding, StringBuffer result) {
        result.append(padding);
        result.append(this.nameOf);
        result.append(':');
        result.append(this.getDataTypeAsString());
        String xinfo = this.isDirty() ? "  (dirty) " : "";

        // Null has special treatment
        if (this.value != null) {
            // this is what this is
            if (this.getDataType() == DataType.BINARY) {
                // BINARY is also a simple type, so it is checked first to skip the key and
                // referent handling below.
                result.append("=");
                result.append(this.value.toString());
                result.append(xinfo);
            } else if (this.isSimple()) {
                result.append("=");
                if (this.isKey() || this.isReference()) {
                    // Debug output uses '@' between value and domain instead of '^'.
                    result.append(this.getIdentity('@'));
                } else {
                    result.append(this.getString());
                }
                result.append(xinfo);

                if (referent != null) {
                    result.append("==>");
                    result.append(IfsConstants.LINE_SEPARATOR);
                    referent.toString(padding + "     ", result);
                }
            } else if (this.getDataType() == DataType.ARRAY) {
                result.append("=");
                result.append(xinfo);
                this.getArray().toString(padding, result);
            } else if (this.getDataType() == DataType.AGGREGATE) {
                result.append("=+");
                result.append(xinfo);
                result.append(IfsConstants.LINE_SEPARATOR);
                this.getAggregate().toString(padding + "     ", result);
            } else if (this.isQueryCondition()) {
                result.append(":");
                result.append(xinfo);
                result.append(IfsConstants.LINE_SEPARATOR);
                this.getCondition().toString(padding + "     ", result);
            }

        } else { // Value is NULL
            result.append(" Null ");
            result.append(xinfo);
        }
    }

    /**
     * Checks if the value of the attribute is dirty
     *
     * @return true if the value is marked as dirty
     * 
     * If we have an aggregate we check for dirtyness in that object also.
     */
    public boolean isDirty() {
        // The own dirty flag is checked first; without it, dirtiness comes from a nested aggregate
        // or array, so clearDirty does not hide changes made inside them.
        if (!isFlagSet(DIRTY))
        {
            if (hasValue())
            {
                if (this.getDataType()==DataType.AGGREGATE) {
                    return this.getAggregate().isDirty();
                } else if (this.getDataType()==DataType.ARRAY) {
                    return this.getArray().isDirty();
                } else
                    return false;
            }
            else
                return false;
        }
        else
            return isFlagSet(DIRTY);
    }

    public void makeDirty() {
        setFlag(DIRTY);
    }

    public void clearDirty() {
        unsetFlag(DIRTY);
    }

    /**
     * Transforms the string stored in the Item to a RecordAttributeStatus. A dirty marker flag if needed will be turned on by this method. 
     * The the '*' is a deprecated dirty indicator, valid values are '-' for deleted, '+' for added, '~' for updated and of course '*' for dirty.
     *   
     * @param status
     * @see RecordAttributeStatus#NONE
     */
    private void setStatusNDirty(String status) {
        RecordAttributeStatus sts = RecordAttributeStatus.getInstance(status);
        // A '*' counts as dirty only when the rest of the string maps to NONE; any other status
        // string clears the dirty flag.
        if (sts == RecordAttributeStatus.NONE && status != null && status.indexOf('*') != -1) {
            makeDirty();
        } else {
            clearDirty();
        }
        setStatus(sts);

        // Extra flags that have no mapping!
        if (status != null) {
            // Within this class MANDATORY is only ever set and UPDATE_ALLOWED only ever cleared,
            // so parsing an item again never undoes either.
            if (status.indexOf('M') != -1) {
                setFlag(MANDATORY);
            }
            if (status.indexOf('N') != -1) {
                unsetFlag(UPDATE_ALLOWED);
            }
        }

    }

    /**
     * Returnes a status string that is the representation fo the status, typically used in conjunction with 'formatToItem'
     * This method will issue a '*' for dirty attributes, else the string value of a RecordAttributeStatus.
     * 
     * @return The status flag as a string
     */
    private String getStatusAsString() {
        String stats = null;
        // Dirtiness wins over the status: a dirty attribute is sent as "*" and its status is not
        // written.
        if (this.isDirty())
            stats = "*"; // that is a dirty field
        else
            stats = this.status.toString();
        return stats;
    }

    /**
     * Sets key and reference flags from the item type.
     * 
     * @param type The item type string to use as a source of information.
     */
    private void setKeyNReference(String type) {

        // Null value
        setIsKey(false);
        // Both flags are cleared first so that a type string without a marker also removes flags
        // from an earlier parse.
        setIsReference(false);

        if (type == null) {
            return;
        } else if ("AK".equals(type) || "TK".equals(type) ||
            "IK".equals(type)) { // This is a key
            this.setIsKey(true);
        } else if ("AR".equals(type) || "TR".equals(type) ||
                   "IR".equals(type) || "REFERENCE".equals(type)) { // This is a reference
            this.setIsReference(true);
        }
        // Else not a reference type!
    }

    /**
     * Check the type of value and assign the correspondent data type.
     */
    private void checkDataType() {
        if (value != null) {
            if (value instanceof Record) {
                setDataType(DataType.AGGREGATE);
            } else if (value instanceof RecordCollection) {
                setDataType(DataType.ARRAY);
            } else if (value instanceof String && (dataType == DataType.LONG_TEXT)) {
                    // A string keeps the LONG_TEXT data type
                    // circumvents unneeded changes in the datatype by this method
            } else if (value instanceof String) {
                setDataType(DataType.TEXT);
            } else if (value instanceof Boolean) {
                setDataType(DataType.BOOLEAN);
            } else if (value instanceof Long) {
                setDataType(DataType.INTEGER);
            } else if (value instanceof Double) {
                setDataType(DataType.FLOAT);
            } else if (value instanceof BigDecimal) {
                setDataType(DataType.DECIMAL);
            } else if (value instanceof Bytedata) {
                setDataType(DataType.BINARY);
            } else if (value instanceof Date) {
                // Every Date becomes TIMESTAMP, so a DATE or TIME type is not kept when this check
                // runs.
                setDataType(DataType.TIMESTAMP);
            } else {
                // Any other class, for example Integer instead of Long, is rejected; the typed
                // constructors and setters box to Long and Double.
                throw new IllegalStateException("Unsupported datatype: " +
                                                value.getClass().getName());
            }
        } else {
            // A null value always resets the type to TEXT, whatever it was before.
            setDataType(DataType.TEXT);
        }
    }

    //utility methods for flags
    private boolean isFlagSet(int flag) {
        return ((flags & flag) != 0);
    }

    private void setFlag(int flag) {
        if (!isFlagSet(flag)) {
            flags |= flag;
        }
    }

    private void unsetFlag(int flag) {
        // The guard makes the XOR a clear; without it XOR would set a bit that was already off.
        if (isFlagSet(flag)) {
            flags ^= flag;
        }
    }
}
