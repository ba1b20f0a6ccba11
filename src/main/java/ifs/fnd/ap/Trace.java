package ifs.fnd.ap;

/**
 * <code>Trace</code> controls tracing. Each category (as defined by 
 * <code><a href="TraceCategory.html">TraceCategory</a></code>) can be turned on or 
 * off separately. Tracing can also be turned on and off in general.
 *
 */
public final class Trace
{

   // Constructor(s).

   public Trace()
   {
      // Tracing starts disabled with every category off. lastOutput starts as "", not null.
      enabled = false;
      lastOutput = "";
      for (int i = 0; i < categories.length; i++)
         categories[i] = false;
   }

   // Public methods.

   /**
    * Checks if a category is set.
    * @param cat the Tracecategory to get value for.
    * @return true if the specified category is set.
    * 
    */
   public boolean getCategory( TraceCategory cat )
   {
      // Indexed by TraceCategory.getInternal(). The array holds five entries for indexes 0..4, so
      // a category with a higher index throws ArrayIndexOutOfBoundsException.
      return categories[cat.getInternal()];
   }

   /**
    * Gets the enabled value.
    * @return true if tracing is enabled.
    * 
    */
   public boolean getEnabled()
   {
      return enabled;
   }

   /**
    * Gets the last output.
    * @return the last output that was traced.
    * 
    */
   public String getLastOutput()
   {
      return lastOutput;
   }


   /**
    * Sets all Trace category values to one value.
    * @param value New value of <code>value</code>
    * 
    * @see ifs.fnd.ap.Trace#setCategory(TraceCategory,boolean)
    */
   public void setAllCategories( boolean value )
   {
      // Only the categories change. The general enabled flag is left as it is.
      for (int i = 0; i < categories.length; i++)
         categories[i] = value;
   }

   /**
    * Sets an category to the specified value.
    * @param cat New Tracecategory value.
    * @param value New value of the specified category.
    * 
    * @see ifs.fnd.ap.Trace#setAllCategories(boolean)
    */
   public void setCategory( TraceCategory cat, boolean value )
   {
      categories[cat.getInternal()] = value;
   }

   /**
    * Turns tracing on or off.
    * @param traceEnabled A value indicating if tracing 
    * should be enabled or not.
    */
   public void setEnabled( boolean traceEnabled )
   {
      // This is independent of the category flags, which keep their values.
      enabled = traceEnabled;
   }

   void setLastOutput( String lastOutput )
   {
      this.lastOutput = lastOutput;
   }

   // State variables.

   private boolean[] categories = new boolean[5];
   private boolean enabled;
   private String lastOutput;
}
