package ifs.fnd.ap;

/**
 * The <code>RetryStrategy</code> is used to define how the client (cache)
 * shall react on a failure.
 *
 */
public final class RetryStrategy
{
   private String name;

   /**
    * The constructor is private, so NO and AUTO are the only instances, and they can be compared
    * by identity.
    */
   private RetryStrategy( String s )
   {
      name = s;
   }

   /**
    * Returns a string representation of this RetryStrategy.
    * @return a string representation of this RetryStrategy.
    */
   @Override
   public String toString()
   {
      return name;
   }

   /** No automatic retry will be performed */
   public static final RetryStrategy NO   = new RetryStrategy("No");
   /** Automatic retry, but only for errors when it is guaranteed that the request
    * is not yet executed at the server side. */
   public static final RetryStrategy AUTO = new RetryStrategy("Auto");

}
