package ifs.fnd.ap;

/**
 * <code>ValidationException</code> is thrown when validation of input data fails.
 *
 */
public class ValidationException extends APException
{
   /**
    * Creates a new ValidationException.
    * @param msg Describing what error that happened.
    * @param param Describing what parameter that was wrong.
    */
   public ValidationException( String msg, String param )
   {
      // The error type is always VALIDATION_EX. param is kept as the extra info returned by
      // getExtraInfo and may be null.
      super(msg, ErrorType.VALIDATION_EX);
      extraInfo = param;
   }

   /**
    * Gets the parameter that was wrong.
    * @return the parameter (place) whitch caused the problem.
    */
   public String getExtraInfo()
   {
      return extraInfo;
   }

}
