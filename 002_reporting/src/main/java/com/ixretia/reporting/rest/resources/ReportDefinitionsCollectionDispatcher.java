/*
 * Serves the report definitions collection over REST, answering GET, POST and PUT on four fixed
 * paths and returning false for any other path. GET lists definitions as JSON, as Atom or as an
 * HTML upload console, and builds the list through txGet on the tx instance. POST checks the
 * disabled flag, the publication limit and write permission in that order, then hands creation to
 * the definition dispatcher reached through tx. PUT parses an Atom feed, runs the security check
 * against the stored state, updates the store and returns the new feed. setSystemLinks adds
 * collection and entry links, and reduces each entry the caller may not read to its ID.
 */
package com.ixretia.reporting.rest.resources;

import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.rest.RestConstants;
import com.ixretia.reporting.rest.RestHelperServer;
import com.ixretia.reporting.rest.dispatch.AbstractRestDispatcher;
import com.ixretia.reporting.rest.dispatch.ExactUriRestDispatcher;
import com.ixretia.reporting.rest.dispatch.PagingAndFilteringCtx;
import com.ixretia.reporting.rest.dispatch.RestConsoles;
import com.ixretia.reporting.rest.schemas.RestSchemasHelper;
import com.ixretia.reporting.security.AclPermission;
import com.ixretia.reporting.tools.Dog;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.ixretia.reporting.ReportingErrorCodes;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportDefinitionsCollectionStore;
import org.ixretia.reporting.rest.NonCloseableInputStream;
import org.ixretia.reporting.rest.RestUri;
import org.w3.x1999.xhtml.HtmlDocument;
import org.w3.x2005.atom.FeedDocument;

public class ReportDefinitionsCollectionDispatcher extends AbstractRestDispatcher implements ExactUriRestDispatcher, RestConstants
{
   /**
    * Sentinel for "no cap". It is the default publicationLimit, and it is also compared against
    * the store's total so that a total of -1 never triggers the limit.
    */
   private final static int NO_LIMIT = -1; 
    
   // Legenda: "rest/$1$?alt=json|atom|js|console" ($1 is "" or "/")
   final static private Log logger = LogFactory
      .getLog(ReportDefinitionsCollectionDispatcher.class);

   /**
    * dispatch matches the request URI against this list only, so both prefixes are listed with and
    * without a trailing slash.
    */
   final static private String DISPATCH_URIS[] =
   { "/rest/reports", "/restSecure/reports", "/rest/reports/", "/restSecure/reports/", };

   final static private String DISPATCHED_TYPE = "Report Definitions Collection";

   private ReportDefinitionsCollectionStore store;
   
   private ReportDefinitionDispatcher definitionDispatcher;
   
   /**
    * A ReportDefinitionsCollectionDispatcher injected through setTx. GET calls txGet on it and
    * POST reaches the definition dispatcher through it, so it must be set before either method is
    * served.
    */
   private ReportDefinitionsCollectionDispatcher tx;
   
   /**
    * Stays NO_LIMIT unless configured. Any other value caps how many definitions a POST may bring
    * the collection to.
    */
   private int publicationLimit = NO_LIMIT;
   
   /**
    * When true, every POST is rejected before the store is even queried.
    */
   private boolean publicationDisabled = false;
   

   public boolean isPublicationDisabled()
   {
	    return publicationDisabled;
   }



    public void setPublicationDisabled(boolean publicationDisabled)
    {
	    logger.debug("Publication disabled set to: " + publicationDisabled);
	    this.publicationDisabled = publicationDisabled;
    }

    public int getPublicationLimit()
    {
	    return publicationLimit;
    }

    public void setPublicationLimit(int publicationLimit)
    {
	    logger.debug("Publication limit set to: " + publicationLimit);
	    this.publicationLimit = publicationLimit;
    }

    public void setTx(ReportDefinitionsCollectionDispatcher tx)
   {
      this.tx = tx;
   }

   public ReportDefinitionsCollectionDispatcher getTx()
   {
      return this.tx;
   }



   public void setDefinitionDispatcher(ReportDefinitionDispatcher definitionDispatcher)
   {
      this.definitionDispatcher = definitionDispatcher;
   }



   public ReportDefinitionDispatcher getDefinitionDispatcher()
   {
      return definitionDispatcher;
   }

   public void setStore(ReportDefinitionsCollectionStore store)
   {
      this.store = store;
   }

   public String[] getDispatchedUris()
   {
      return DISPATCH_URIS;
   }

   /**
    * Returns false only when the URI is not one of DISPATCH_URIS. A matched GET, POST or PUT is
    * handled and returns true, and any other method throws REST_INVALID_OPERATION.
    */
   public boolean dispatch(RestUri uri, HttpServletRequest request, HttpServletResponse response)
         throws IOException, XmlException
   {
      logger.debug("Report definitions collection...");
      if (RestUri.matchUri(request.getRequestURI(), DISPATCH_URIS))
      {
         logger.debug("  Matched! " + request.getMethod());

         if (request.getMethod().equalsIgnoreCase("GET"))
         {
            dispatchGet(uri, request, response);
            return true;
         }
         else if (request.getMethod().equalsIgnoreCase("POST"))
         {
         	// Order matters: disabled, then limit, then write permission, then forwarding. A
         	// disabled or full collection is therefore refused before permissions are looked at.
         	if (publicationDisabled)
             	throw new ReportingException(new L10nWar("ReportDefinitionsCollectionDispatcher.publishingDisabled"));
         	
         	// publication limit
         	ReportDefinitionsCollectionBean feed = store.feed(0, 0, null);
         	int total = feed.getTotalResults();
         	// Example: with a limit of 10 and a total of 10, 10 >= 10 so the POST is refused,
         	// while a total of 9 passes. A limit or total of -1 skips the check.
         	if ((publicationLimit != NO_LIMIT) && (total != NO_LIMIT) && (total >= publicationLimit))
         		throw new ReportingException(new L10nWar("ReportDefinitionsCollectionDispatcher.publishingLimitExceeded").arg(publicationLimit));
         	
            getSecurity().hasPermission(AclPermission.PERM_WRITE, request, feed);

         	// Creation of the new definition and its response are left entirely to the definition
         	// dispatcher.
         	tx.getDefinitionDispatcher().dispatchPost(request, response);

            return true;
         }
         else if (request.getMethod().equalsIgnoreCase("PUT"))
         {
            dispatchPut(request, response);
            return true;
         }
         
         throw new ReportingException(new L10nWar("ReportDefinitionsCollectionDispatcher.1").arg(request.getMethod()), 
        		 RestErrorCodes.REST_INVALID_OPERATION);
      }

      return false;
   }

   /**
    * Updates the collection from the Atom feed in the request body.
    * 
    * @param request
    * @param response
    */
   private void dispatchPut(HttpServletRequest request, HttpServletResponse response)
   {
      FeedDocument atom = null;  
      ServletInputStream inputStream = null;
      
      try
      {
         inputStream = request.getInputStream();
         // The wrapper keeps the parser from closing the servlet stream; the finally block closes
         // it once, whatever happens.
         atom = FeedDocument.Factory.parse(new NonCloseableInputStream(inputStream));
         ReportDefinitionsCollectionBean bean = new ReportDefinitionsCollectionBean(atom);
         // Current stored state with no entries, passed with the incoming bean so securityPut can
         // judge the change.
         ReportDefinitionsCollectionBean previousBean = store.feed(0, 0, null);
         
         securityPut(request, bean, previousBean);

         // strip incoming links to self and edit, the right ones are set
         // after the update
         bean.stripLinksByRel(new String[] {"self", "edit"});

         // The stored result replaces the incoming bean, so the links and the response describe
         // what was actually saved.
         bean = store.update(bean);
         
         String selfLink = getRestServerUri().getReportDefinitionsUrl(request);
         setSystemLinks(request, bean, selfLink);

         // A fresh document is built for the response instead of echoing the parsed request.
         atom = FeedDocument.Factory.newInstance();
         bean.toAtom(atom, new AtomOptions(false));
         atom.getFeed().setBase(RestSchemasHelper.stringToAnySimpleType(selfLink));
         
         logger.debug("PUT response:\n" + atom.toString());
      }
      catch (final Exception e)
      {  
         // The return skips the success response below; the finally block still closes the stream.
         buildHttpErrorResponse(request, response, e, "Unable to dispatch PUT method for Report Definitions collection");
         return;
      }
      finally
      {
         if (inputStream != null)
            try
            {
               inputStream.close();
            }
            catch (IOException e)
            {
               logger.debug("Unable to close stream!", e);
            }               
      }

      // Reached only when the whole try block succeeded.
      buildHttpResponse(request, response, HttpServletResponse.SC_OK, HEADER_ASF_CSS, 
            RestHelperServer.atomHttpAcceptToContentType(request), getLocale(request), atom, "Unable to dispatch PUT method for Report Definitions collection");      
   }
   
   /**
    * Reports errors through buildHttpErrorResponse instead of throwing. The content type comes
    * from the request's Accept handling.
    */
   protected void dispatchGet(RestUri uri, HttpServletRequest request, HttpServletResponse response)
   {
      try
      {
         String mime = RestHelperServer.atomHttpAcceptToContentType(request);

         // A console request gets an HTML upload page pointing at the collection URL, and no store
         // access happens.
         if ((mime != null) && (mime.startsWith("application/x-console")))
         {
            HtmlDocument htmlDocument = RestConsoles.buildUploadConsole(true, 
                  getRestServerUri().getReportDefinitionsUrl(request));
            buildHttpResponse(request, response, HttpServletResponse.SC_OK, HEADER_DOCTYPE, 
                  "text/html", getLocale(request), htmlDocument.toString(), DISPATCHED_TYPE);
            return;
         }
         
         
         boolean relativeUrls = areRelativeUrlsRequired(request);
         String selfLink = getSelfLink(request, relativeUrls);
         
		 final String xmlBase;
         // With relative URLs the base comes from the request URI's base; otherwise it is the
         // absolute self link.
         if (relativeUrls)
         	xmlBase = uri.getBaseUri();
         else
            xmlBase = selfLink;
         PagingAndFilteringCtx paging = parsePagingAndCategoryFilterParameters(request);        
         
         Dog logdog = new Dog();
         // Fetching, the read check and link setting all happen inside txGet, called through tx.
         ReportDefinitionsCollectionBean bean = tx.txGet(request, selfLink, paging);
         logdog.bark("tx.txGet()", true);

         // Out! Render!
         final Object body;
         final int header;
         
         logger.debug("Representation claimed: " + mime);
         // The JSON branch puts xmlBase on the bean itself. The Atom branch sets it as the feed
         // base and may rewrite the mime through firefoxSwitchMime.
         if ((mime != null) && (isJsonMime(mime)))
         {
            logger.debug("  JSon");
            
            bean.setXmlBase(xmlBase);
            body = bean.toJson();
            header = NO_HEADER;
         }
         else // Atom
         {
            logger.debug("  Atom");
            
            FeedDocument atom = null;
            body = atom = FeedDocument.Factory.newInstance();
            bean.toAtom(atom, new AtomOptions(false));
            atom.getFeed().setBase(RestSchemasHelper.stringToAnySimpleType(xmlBase));
            
            header = HEADER_ASF_CSS;
            mime = firefoxSwitchMime(request, mime);            
         }
         
         buildHttpResponse(request, response, HttpServletResponse.SC_OK, header, mime, 
               getLocale(request), body, DISPATCHED_TYPE);
       }
       catch (final Exception e)
       {  
          buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
       }
   }

   /**
    * Returns the first entry of a one-entry page under the filter. It throws DOCUMENT_NOT_FOUND
    * when the store gives null, a null array or an empty array.
    */
   public ReportDefinitionBean txGetLast(CategoryFilter filter)
   {
      ReportDefinitionsCollectionBean bean = store.feed(0, 1, filter);

      if ((bean != null) && (bean.getReportDefinitions() != null) && (bean.getReportDefinitions().length > 0))
      {
         return bean.getReportDefinitions()[0];
      }
      
      throw new ReportingException(new L10nWar("ReportDefinitionsCollectionDispatcher.lastNotFound"), 
            ReportingErrorCodes.DOCUMENT_NOT_FOUND);
   }
   
   /**
    * Steps run in order: page from the store, read check on the whole collection, paging fields,
    * then system links. A failed read check throws to the caller before any links are set.
    */
   public ReportDefinitionsCollectionBean txGet(HttpServletRequest request, String selfLink,
         PagingAndFilteringCtx paging)
   {
      Dog logdog = new Dog();
      ReportDefinitionsCollectionBean bean = store.feed(paging.startIndex, paging.maxResults,
      		paging.categoryFilter);
      logdog.bark("feed()", true);
      
      logdog = new Dog();
      getSecurity().hasPermission(AclPermission.PERM_READ, request, bean);
      logdog.bark("hasPermission()", true);

      logdog = new Dog();
      setPagingFields(bean, paging);
      logdog.bark("setPagingFields()", true);

      logdog = new Dog();
      setSystemLinks(request, bean, selfLink);
      logdog.bark("setSystemLinks()", true);
      
      return bean;
   }

   
   /**
    * The collection's own links are built from the unmodified selfLink. Entry links use selfLink
    * with a trailing slash.
    */
   private void setSystemLinks(HttpServletRequest request, ReportDefinitionsCollectionBean bean,
         String selfLink)
   {
      Dog dog = new Dog();
      LinkBean[] systemLinks =
      { new LinkBean("self", "application/atom+xml", selfLink),
            new LinkBean("edit", "application/atom+xml", selfLink),
            new LinkBean("alternate", "text/plain", selfLink + "?alt=text/plain"),
            new LinkBean("alternate", "text/xml", selfLink + "?alt=text/xml"),
            new LinkBean("alternate", "text/javascript", selfLink + "?alt=text/javascript"),

      };

      // The array names the rels that the new system links govern on the bean.
      bean.setSystemLinks(systemLinks, new String[] {"self", "edit", "alternate"});

      // Example: "/rest/reports" becomes "/rest/reports/", so an entry named "abc" gets
      // "/rest/reports/abc" and never "/rest/reportsabc".
      if (!selfLink.endsWith("/")) selfLink += "/";

      Dog edog = new Dog();
      getSecurity().setEffectivePermissions(bean, request);
      edog.debark("rdef coll effective perm");
      
      ReportDefinitionBean[] entries = bean.getReportDefinitions();
      if ((entries != null) && (entries.length > 0))
      {
         logger.debug("  Setting entries system links:");
         for (int i = 0; i < entries.length; i++)
         {
            logger.debug("    " + i + ": " + entries[i].getSelfName());
            
            try
            {
                Dog pdog = new Dog();
				// Each entry is checked on its own. Passing the check earns full links from the
				// definition dispatcher.
				getSecurity().hasPermission(AclPermission.PERM_READ, request, entries[i]);
				pdog.debark("rdef coll entry hasPerm");
				tx.getDefinitionDispatcher().setSystemLinks(entries[i], selfLink
				     + entries[i].getSelfName(), request);
            } catch (ReportingException e) {
            	// Forbidden and unauthorized entries are replaced by a bean carrying only the ID.
            	// Any other ReportingException aborts the whole listing.
            	if (RestErrorCodes.FORBIDDEN_OPERATION.equals(e.getCode())
            			|| RestErrorCodes.HTTP_ERROR_UNAUTHORIZED.equals(e.getCode())) {
            		// Only ID is returned otherwise
            		ReportDefinitionBean blind = new ReportDefinitionBean();
            		blind.setId(entries[i].getId());
            		entries[i] = blind;
            	} else
            		throw e;
            }
         }
         // Paging links are added only when the page holds at least one entry.
         setPagingLinks(request, bean, selfLink);
      }
      dog.debark("rdef coll set system links & perms");
   }
}
