package ifs.fnd.ap;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferIterator;
import ifs.fnd.buffer.Item;
import ifs.fnd.buffer.StandardBuffer;

import java.util.Iterator;
import java.util.Properties;

/**
* Holds application context parameters.
*/
public final class ContextParameters
{
    /**
     * Properties extends Hashtable, so a null name or value passed to setParam throws
     * NullPointerException.
     */
    private Properties params;

    /**
    * Constructor.
    */
    public ContextParameters() {params = new Properties();}
    
    /**
    * Clears all context parameters.
    */
    public void clear() {params.clear();}

    /**
    * Formats the context parameters to one item (for internal use only).
    * @return Item
    */
    Item formatToItem()
    {
        Item appCtxItm = new Item("APP_CONTEXT"); 
        Buffer appCtxBuf = new StandardBuffer(); 
        appCtxItm.setValue(appCtxBuf); 
        // Key order in Properties is unspecified, so the order of items in the buffer is not
        // stable between calls.
        Iterator paramItr = params.keySet().iterator();
        while (paramItr.hasNext())
        {
            String name = (String)paramItr.next();
            // Parameters go into a nested buffer under a single APP_CONTEXT item; parseItem reads
            // that shape back.
            appCtxBuf.addItem(name, getParam(name));
        }
        return appCtxItm;
    }

    /**
    * Returns a context parameter.
    * @param name Parameter name
    * @return Parameter value
    */
    public String getParam(String name) {return params.getProperty(name);}

    /**
    * Returns a context parameter.
    * @param name Parameter name
    * @param defaultValue Default value of parameter
    * @return Parameter value
    */
    public String getParam(String name, String defaultValue) {return params.getProperty(name, defaultValue);}

    /**
    * Parses context parameters from one item (for internal use only).
    * @param itm Item 
    */
    void parseItem(Item itm)
    {
        // Replaces rather than merges. itm must hold a buffer, and every item value must be
        // non-null to be stored.
        clear();
        BufferIterator bufItr = itm.getBuffer().iterator();
        while (bufItr.hasNext())
        {
            Item bufItm = bufItr.next(); 
            setParam(bufItm.getName(), bufItm.getString());
        }
    }

    /**
    * Removes a context parameter.
    * @param name Parameter name
    */    
    public void removeParam(String name) {params.remove(name);}
    
    /**
    * Sets a context parameter.
    * @param name Parameter name
    * @param value Parameter value
    */    
    public void setParam(String name, String value) {params.setProperty(name, value);}
    
    /**
    * Returns a string presentation of the context parameters.
    * @return String presentation
    */    
    @Override
    public String toString() {return params.toString();}
}
