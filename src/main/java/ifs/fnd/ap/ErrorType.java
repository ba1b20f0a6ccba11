/*
 * Fixed set of error categories, each a single shared instance made through the private
 * constructor, so callers compare them by identity; APException.toString picks its output format
 * by such comparisons.
 */
package ifs.fnd.ap;

/**
* Define possible types of errors (e.g. for exceptions).
*/
public final class ErrorType 
{
    /**
     * APException.toString uses this name as the message prefix for categories it does not format
     * separately.
     */
    private String name;

    /**
    * Constructor.
    */
    private ErrorType(String name) {this.name = name;} 

    /**
    * Returns the name.
    */
    @Override
    public String toString() {return name;}

    public static final ErrorType APPLICATION_EX    = new ErrorType("APPLICATION_EX");
    public static final ErrorType VALIDATION_EX     = new ErrorType("VALIDATION_EX");
    public static final ErrorType DATABASE_EX       = new ErrorType("DATABASE_EX");
    public static final ErrorType SECURITY_EX       = new ErrorType("SECURITY_EX");
    public static final ErrorType EXCEPTION_EX      = new ErrorType("EXCEPTION_EX");
    public static final ErrorType FND_EX            = new ErrorType("FND_EX");
    public static final ErrorType IO_EX             = new ErrorType("IO_EX");
    public static final ErrorType COMM_EX           = new ErrorType("COMM_EX");
    /**
     * Same instance as COMM_EX, so it matches COMM_EX comparisons and prints "COMM_EX".
     */
    public static final ErrorType CORBA_EX          = COMM_EX;
    public static final ErrorType MANUAL_DECISION   = new ErrorType("MANUAL_DECISION");
    public static final ErrorType UNKNOWN_EX        = new ErrorType("UNKNOWN_EX");
    public static final ErrorType BAD_CREDENTIALS   = new ErrorType("BAD_CREDENTIALS");
}
