package ifs.fnd.ap;

/**
 * Container class for all context parameters passed by client to
 * the server.
 */
public final class RequestContext
{
   /**
    * Never null: setDomain turns null into "*".
    */
   private String             domain;
   private String             requestId;
   private ContextParameters  ctxParams;
   private RequestEventCollection   events;
   
   /**
    * Creates new RequestContext with wildcard domain.
    */
   public RequestContext()
   {
      // "*" is the wildcard domain.
      this("*");
   }
   
   /**
    * Creates a new RequestContext. 
    * @param domain         the domain for this context.
    */
   public RequestContext( String domain )
   {
      // Going through setDomain applies the null-to-"*" rule in the constructor too.
      setDomain(domain);
      // Events and context parameters always start non-null. setContextParameters keeps ctxParams
      // non-null; setEvents does not guard against null.
      events = new RequestEventCollection();
      ctxParams = new ContextParameters();
   }
   
   /**
    * Returns the context parameters this RequestContext contains.
    * @return the context parameters this RequestContext contains.
    * 
    * @see ifs.fnd.ap.RequestContext#setContextParameters(ContextParameters)
    */
   public ContextParameters getContextParameters()
   {
      return ctxParams;
   }
   
   /**
    * Returns the domain this context belongs to. 
    * @return the domain this context belongs to. 
    * If domain is null, "*" will be returned.
    */
   public String getDomain()
   {
      return domain;
   }
   
   /**
    * Returns the <code>RequestEventcollection</code> this Request Context 
    * contains. This method is reserved for internal use!
    * @return the <code>RequestEventcollection</code> this RequestContext 
    * contains.
    */
   public RequestEventCollection getEvents()
   {
      return events;
   }
   
   /**
    * Sets the context parameters for this RequestContext.
    * Note! If the specified parameter is null, it will be ignored.
    * @param params the ContextParamaters object this RequestContext
    * will use.
    * 
    * @see ifs.fnd.ap.RequestContext#getContextParameters()
    */
   public void setContextParameters( ContextParameters params )
   {
      // Null is ignored, so the previous parameters stay in place.
      if (params != null)
         ctxParams = params;
   }
   
   /**
    * Sets the domain for this RequestContext.
    * Setting domain to null will set the domain to "*".
    * @param domain the domain for this context.
    * 
    * @see ifs.fnd.ap.RequestContext#getDomain()
    */
   public void setDomain( String domain )
   {
      if (domain == null)
         this.domain = "*";
      else
         this.domain = domain;
   }
   
   /**
    * Sets the <code>RequestEventCollection</code> object to be used within 
    * this RequestContext. This method is reserved for internal use!
    * @param events the RequestEventCollection object this RequestContext 
    * will use.
    * 
    * @see ifs.fnd.ap.RequestContext#getEvents()
    */
   void setEvents( RequestEventCollection events )
   {
      this.events = events;
   }
   
   /**
    * Sets the Id of the server side request object that this request context
    * object is associated with.
    * @param id the Id of the server side request object that this request context
    * object is associated with.
    * 
    */
   public void setRequestId( String id )
   {
      // requestId stays null until set.
      requestId = id;
   }
   
   /**
    * Returns the Id of the server side request object that this request context
    * object is associated with.
    * @return the Id of the server side request object that this request context
    * object is associated with.
    * 
    */
   public String getRequestId()
   {
      return requestId;
   }
   
   /**
    * Returns a string representation of this object.
    * @return a string representation of this object.
    */
   @Override
   public String toString()
   {
      StringBuilder res = new StringBuilder();
      
      // Only the domain is shown. Request id, parameters and events are left out.
      res.append("domain: ").append(getDomain());
      return res.toString();
   }

}
