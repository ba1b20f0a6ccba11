package ifs.fnd.ap;

import ifs.fnd.service.Util;

import java.io.IOException;
import java.util.Arrays;

/**
* Holds binary data.
* @exclude
*/
public final class Bytedata implements Cloneable
{
    /**
     * Null when built with the no-arg constructor; clone, equals, hashCode and getSize need it set
     * first. setData and getData share the array reference without copying.
     */
    private byte[] data;
    
    /**
    * Conversion format.
    */
    static final int ENC_HEX = 1;
    
    /**
    * Conversion format.
    */
    static final int ENC_B64 = 2;

    /**
    * Constructor.
    * @param encData Byte data as encoded string
    * @param encoding Encoding 
    * @throws APException if an error occurs
    */
    Bytedata(String encData, int encoding) throws APException {setData(encData, encoding);}
    
    /**
    * Constructor.
    * @param data Byte data
    */
    public Bytedata(byte[] data) {setData(data);}

    /**
    * Constructor without data.
    */
    Bytedata() {}

    /**
    * Returns a clone of this object.
    * @return Clone
    */
    @Override
    public Object clone()
    { 
        // Copies the array, so unlike the byte[] constructor the clone does not share storage with
        // this object.
        byte[] newData = new byte[data.length];
        System.arraycopy(data, 0, newData, 0, newData.length);
        return new Bytedata(newData);
    }
    
    /**
    * Checks if this object equals another.
    * @param obj Object
    * @return Result of check         
    */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (obj instanceof Bytedata)
        {
            Bytedata b2 = (Bytedata)obj;
            // Content comparison, consistent with Arrays.hashCode in hashCode.
            if (data.length != b2.data.length) return false;
            for (int i = 0; i < data.length; i++)
                if (data[i] != b2.data[i]) return false;
            return true;
        }
       return false;
    }
    
    /**
    * Returns a hash code for this object.
    * @return Hash code
    */
    @Override
    public int hashCode() {return Arrays.hashCode(data);}
    
    /**
    * Formats the size as a human readable string.
    * @param size Size in bytes
    * @return Formatted size
    */
    private String formatSize(int size)
    {
        String result;
        // Strict greater-than with truncating division: 1024 gives "1024 bytes", 1536 gives "1
        // KB", 1048577 gives "1 MB".
        if (size > 1073741824)
            result = Integer.toString(size / 1073741824) + " GB";
        else if (size > 1048576)
            result = Integer.toString(size / 1048576) + " MB";
        else if (size > 1024)
            result = Integer.toString(size / 1024) + " KB";
        else
            result = Integer.toString(size) + " bytes";
        return result;
    }
    
    /**
    * Returns the byte data.
    * @return Byte data         
    */
    public byte[] getData() {return data;}
    
    /**
    * Returns the byte data as a string.
    * @param encoding The preferred encoding
    * @return Byte data         
    * @throws APException If an error occurs
    */
    String getDataAsString(int encoding) throws APException
    {
        try
        {
            // Any encoding other than ENC_B64 or ENC_HEX throws IllegalArgumentException
            // unwrapped; only IOException becomes an IO_EX APException carrying the cause.
            if (encoding == ENC_B64)
                return Util.toBase64Text(data);
            else if (encoding == ENC_HEX)
                return Util.toHexText(data);
            else
                throw new IllegalArgumentException("Illegal encoding value"); 
       }
       catch (IOException e)
       {
           throw new APException(e.getMessage(), ErrorType.IO_EX, e);
       }
    }
    
    /**
    * Returns the size.
    * @return Size in bytes
    */
    public int getSize() {return data.length;}
    
    /**
    * Sets the byte data.
    * @param data Byte data
    */
    public void setData(byte[] data) {this.data = data;}
    
    /**
    * Sets the byte data.
    * @param encData Byte data as encoded string
    * @param encoding Encoding of data string
    * @throws APException If an error occurs
    */
    void setData(String encData, int encoding) throws APException
    {
        try
        {
            // data is assigned only after decoding returns, so on failure the previous contents
            // remain.
            if (encoding == ENC_B64)
                data = Util.fromBase64Text(encData);
            else if (encoding == ENC_HEX)
                data = Util.fromHexText(encData);
            else
                throw new IllegalArgumentException("Illegal encoding value"); 
        }
        catch (IOException e)
        {
            throw new APException(e.getMessage(), ErrorType.IO_EX, e);
        }
    }
    
    /**
    * Returns a string presentation of this object.
    * @return The string presentation         
    */
    @Override
    public String toString() {return "<binary data> " + formatSize(getSize());}
}
