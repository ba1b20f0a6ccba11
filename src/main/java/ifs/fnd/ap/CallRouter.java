package ifs.fnd.ap;

/**
* Holds call routing information.
*/
public final class CallRouter 
{
    /**
     * Both flags start false. routings is never replaced, and getRoutings returns that same live
     * collection, so edits to it take effect directly.
     */
    private boolean enabled;
    private CallRouteCollection routings;
    private boolean useDefaultLbGroup;

    /**
    * Constructor.
    */
    public CallRouter() {routings = new CallRouteCollection();}

    /**
    * Returns if the default LB group is used.
    * @return <code>true</code> if the default LB group is used
    */
    public boolean getUseDefaultLBGroup() {return useDefaultLbGroup;}

    /**
    * Returns the call routings.
    * @return Call routings
    */
    public CallRouteCollection getRoutings() {return routings;}
    
    /**
    * Returns if the call routing is enabled.
    * @return <code>true</code> if the call routing is enabled
    */
    public boolean isEnabled() {return enabled;}
    
    /**
    * Enables/disables the call routing.
    * @param enabled Enabled
    */
    public void setEnabled(boolean enabled) {this.enabled = enabled;}
    
    /**
    * Uses the default LB group.
    * @param useDefault Use default
    */
    public void setUseDefaultLBGroup(boolean useDefault) {useDefaultLbGroup = useDefault;}
}
