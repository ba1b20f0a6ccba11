package ifs.fnd.ap;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.service.FndException;

/**
 * An abstract base class that provides a framework for accessing APs using 
 * the client acess interface (CAI).
 */
public abstract class FndClientAccessHandler
{
    /**
     * Shared zero-length buffer sent as the input of operations that take no data. Being empty, it
     * cannot be changed by any caller.
     */
    private static final byte[] VOID_PARAM = new byte[0];
    
    /**
     * Holds the Server that invoke uses on the current thread. Each thread must store its own
     * before calling any invoke, because another thread's Server is never visible here.
     */
    static ThreadLocal<Server> threadLocal = new ThreadLocal<Server>();

    private String handlerName;

    /**
     * Creates a new instance of {@code FndClientAccessHandler}.
     * 
     * @param handlerName the name of the handler
     */
    protected FndClientAccessHandler(String handlerName)
    {
        this.handlerName = handlerName;
    }

    /**
     * Invokes a client access operation.
     * 
     * @param operationName the name of the method (operation) to invoke.
     * @param inputData a buffer with the input data to the operation.
     * @return the buffer with the result of the operation.
     * @throws SystemException if some problem occurs.
     */
    private byte[] invoke(String operationName, byte[] inputData) throws SystemException
    {
        try 
        {
        	Server srv = threadLocal.get();
        	// A missing Server is raised as an unchecked IllegalStateException. Callers that only
        	// catch SystemException will not see it.
        	if (srv==null) {
        	    throw new IllegalStateException("No Server object found in current thread. " +
        	    		"Please associate one with a call to the Server.saveToThread() method.");
        	}
            // The handler name given at construction selects the target handler. The raw reply
            // buffer is returned unparsed to the overloads below.
            return srv.invoke(handlerName, operationName, inputData, BodyType.BUF, null, null);
        }
        catch (APException ex) 
        {
            // Both checked exception types are wrapped in SystemException, with the original kept
            // as the cause and its message in place of &1.
            throw new SystemException(ex, "APException occurred: &1", new String[] { ex.getMessage() });
        }
        catch (FndException ex) 
        {
            throw new SystemException(ex, "FndException occurred: &1", new String[] { ex.getMessage() });        	
        }
    }

    /**
     * Invokes a void to void client access operation.
     * <p>
     * This method simply provides a friendly interface to the general
     * {@link #invoke(String, byte[] buffer) invoke(String, byte[])} for the
     * very simple case.
     * 
     * @param operationName the name of the method (operation) to invoke.
     * @throws ParseException if the response could not be parsed.
     * @throws SystemException if some problem occurs.
     */
    protected void invoke(String operationName) throws ParseException, SystemException 
    {
        // Any response buffer is ignored.
        invoke(operationName, VOID_PARAM);
    }

    /**
     * Invokes a client access operation having zero or one record as result.
     * <p>
     * This method simply provides a friendly interface to the general
     * {@link #invoke(String, byte[] buffer) invoke(String, byte[])} method.
     * 
     * @param operationName the name of the method (operation) to invoke.
     * @param inView the view (record) to send as operation input data. If this is NULL,
     *               no default input data will be given to the operation.
     * @param outView the view (record) into which to parse the reponse or null to discard any response.
     * @throws ParseException if the response could not be parsed.
     * @throws SystemException if some problem occurs.
     */
    protected void invoke(String operationName, FndAbstractRecord inView, FndAbstractRecord outView)
        throws ParseException, SystemException
    {
       byte[] inData;
        // A null inView sends an empty buffer instead of a formatted record.
        if (inView != null) {
            inData = FndBufferUtil.formatRecord(inView);
        } else {
            inData = VOID_PARAM;
        }
        byte[] outData = invoke(operationName, inData);
        // A null outView discards the response unparsed.
        if (outView != null) {
            FndBufferUtil.parseRecord(outData, outView);
        }
    }

    /**
     * Invokes a client access operation returning a record array. 
     * <p>
     * This method simply provides a friendly interface to the general
     * {@link #invoke(String, byte[] buffer) invoke(String, byte[])} method.
     * 
     * @param operationName the name of the method (operation) to invoke.
     * @param condition the query recond to send as operation input data.
     * @param result the result as a record array
     * @throws ParseException if the response could not be parsed.
     * @throws SystemException if some problem occurs.
     */
    protected void invoke(String operationName, FndQueryRecord condition, FndAbstractArray result)
        throws ParseException, SystemException
    {
        // The result array is passed in along with the condition when the request is formatted.
        byte[] inData = FndBufferUtil.formatQueryRecord(condition, result);       
        byte[] outData = invoke(operationName, inData);
        try {
            // The response is parsed into a clone so the caller's condition record keeps its
            // original contents. Only result receives the returned rows.
            FndQueryRecord returnRecord = (FndQueryRecord)condition.clone();
            FndAttributeInternals.load(result, FndBufferUtil.parseQueryRecord(outData, returnRecord));
        } catch (CloneNotSupportedException ex) {
            // should not happen...
            throw new AssertionError(ex);
        }
    }
    
    /**
     * Invokes a client access operation taking use of request buffer
     * generated from existing array and returning a new array. 
     * <p>
     * This method simply provides a friendly interface to the general
     * {@link #invoke(String, byte[] buffer) invoke(String, byte[])} method.
     * Both <code>inArray</code> and <code>outArray</code> may be null.
     * 
     * @param operationName the name of the method (operation) to invoke.
     * @param inArray the array used as operation input data.
     * @param outArray the resulting array 
     * @throws ParseException if the response could not be parsed.
     * @throws SystemException if some problem occurs.
     */
    protected void invoke(String operationName, FndAbstractArray inArray, FndAbstractArray outArray)
        throws ParseException, SystemException
    {
        byte[] inData;
        if (inArray != null) {
            inData  = FndBufferUtil.formatRecordArray(inArray);
        } else {
            inData = VOID_PARAM;
        }
        byte[] outData = invoke(operationName, inData);
        if (outArray != null) {
           FndBufferUtil.parseRecordArray(outData, outArray);
        }
    }

    /**
     * Invokes a client access operation taking use of request buffer
     * generated from existing view and returning an array. 
     * <p>
     * This method simply provides a friendly interface to the general
     * {@link #invoke(String, byte[] buffer) invoke(String, byte[])} method.
     * 
     * @param operationName the name of the method (operation) to invoke.
     * @param inView the view (record) used as operation input data
     * @param outArray the resulting array 
     * @throws ParseException if the response could not be parsed.
     * @throws SystemException if some problem occurs.
     */
    protected void invoke(String operationName, FndAbstractRecord inView, FndAbstractArray outArray)
        throws ParseException, SystemException
    {
       // Unlike the overloads above, neither argument is checked for null here. Both are handed
       // straight to the buffer utilities.
       byte[] inData  = FndBufferUtil.formatRecord(inView);
       byte[] outData = invoke(operationName, inData);
       FndBufferUtil.parseRecordArray(outData, outArray);
    }
    

    /**
     * Invokes a client access operation taking use of request buffer
     * generated from existing array and returning a new view.
     * <p>
     * This method simply provides a friendly interface to the general
     * {@link #invoke(String, byte[] buffer) invoke(String, byte[])} method.
     * 
     * @param operationName the name of the method (operation) to invoke.
     * @param inArray the array used as operation input data
     * @param outView the resulting view 
     * @throws ParseException if the response could not be parsed.
     * @throws SystemException if some problem occurs.
     */
    protected void invoke(String operationName, FndAbstractArray inArray, FndAbstractRecord outView)
        throws ParseException, SystemException
    {
       // No null checks here either; inArray and outView are used as given.
       byte[] inData  = FndBufferUtil.formatRecordArray(inArray);
       byte[] outData = invoke(operationName, inData);
       FndBufferUtil.parseRecord(outData, outView);
    }
}
