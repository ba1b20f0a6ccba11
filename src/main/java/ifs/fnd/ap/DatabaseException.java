package ifs.fnd.ap;

/**
* This class represents a database exception.
*/
public class DatabaseException extends APException
{
    /**
     * Stores extraInfo in the inherited field. The type is DATABASE_EX, so APException.toString
     * prints "DATABASE_EX - msg" without the extra information.
     */
    public DatabaseException(String msg, String extraInfo) {super(msg, ErrorType.DATABASE_EX); this.extraInfo = extraInfo;}
    
    /** Returns extra information.
     * 
     * @return Extra information.
     */
    public String getExtraInfo() {return extraInfo;}
}
