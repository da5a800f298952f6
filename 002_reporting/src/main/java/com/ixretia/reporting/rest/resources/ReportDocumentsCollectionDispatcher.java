/*
 * Serves the collection of report documents under one report definition, chosen by the definition
 * name in the URI. GET resolves the name "last" to the latest definition's ID, reads a page from
 * the store, checks read permission and links the entries, then renders JSON or Atom. POST checks
 * write permission on the collection and hands creation to the document dispatcher. PUT parses an
 * Atom feed, runs the security check against the stored state, updates and returns it. Entries the
 * caller may not read are reduced to their IDs.
 */
package com.ixretia.reporting.rest.resources;

import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.rest.RestConstants;
import com.ixretia.reporting.rest.RestHelperServer;
import com.ixretia.reporting.rest.dispatch.AbstractRestDispatcher;
import com.ixretia.reporting.rest.dispatch.PagingAndFilteringCtx;
import com.ixretia.reporting.rest.dispatch.WildcardUriRestDispatcher;
import com.ixretia.reporting.rest.schemas.RestSchemasHelper;
import com.ixretia.reporting.security.AclPermission;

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
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.ReportDocumentsCollectionBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportDocumentsCollectionStore;
import org.ixretia.reporting.rest.NonCloseableInputStream;
import org.ixretia.reporting.rest.RestUri;
import org.w3.x2005.atom.FeedDocument;

public class ReportDocumentsCollectionDispatcher extends AbstractRestDispatcher 
   implements WildcardUriRestDispatcher, RestConstants
{
   // Legenda: "rest/reports/last|{definition ID}/"
   final static private Log logger = LogFactory
      .getLog(ReportDocumentsCollectionDispatcher.class);

   final static private String DISPATCHED_TYPE = "Report Documents Collection";
   
   private ReportDocumentDispatcher documentDispatcher;

   private ReportDocumentsCollectionStore store;
   
   /**
    * Used only to resolve the definition name "last" to an actual definition ID.
    */
   private ReportDefinitionsCollectionDispatcher definitionsDispatcher;

   public void setDocumentDispatcher(ReportDocumentDispatcher documentDispatcher)
   {
      this.documentDispatcher = documentDispatcher;
   }

   public void setStore(ReportDocumentsCollectionStore store)
   {
      this.store = store;
   }

   public void setDefinitionsDispatcher(ReportDefinitionsCollectionDispatcher definitionsDispatcher)
   {
      this.definitionsDispatcher = definitionsDispatcher;
   }

   /**
    * Matches on uri.isDocumentsCollectionUri() instead of a fixed list. Unmatched URIs return
    * false, and unsupported methods on a matched URI throw REST_INVALID_OPERATION.
    */
   public boolean dispatch(RestUri uri, HttpServletRequest request, HttpServletResponse response)
         throws IOException, XmlException
   {
      logger.debug("Report Documents Collection...");
      if (uri.isDocumentsCollectionUri())
      {
         logger.debug("  Matched!");
         if (request.getMethod().equalsIgnoreCase("GET"))
         {
            dispatchGet(uri, request, response);
            return true;
         }
         else if (request.getMethod().equalsIgnoreCase("POST"))
         {
            // A zero-entry feed of the named definition's collection is the target of the write
            // check. Documents are only created if the check does not throw.
            getSecurity().hasPermission(AclPermission.PERM_WRITE, request, 
                  store.feed(uri.getDefinitionName(), 0, 0, null));

            documentDispatcher.dispatchPost(uri.getDefinitionName(), request, response);
            return true;
         }
         else if (request.getMethod().equalsIgnoreCase("PUT"))
         {
            dispatchPut(uri.getDefinitionName(), request, response);
            return true;
         }

         throw new ReportingException(new L10nWar("ReportDocumentsCollectionDispatcher.1")
               .arg(request.getMethod()), 	RestErrorCodes.REST_INVALID_OPERATION);
      }

      return false;
   }

   /**
    * Any exception, including a failed "last" lookup, is turned into an error response.
    */
   private void dispatchGet(RestUri uri, HttpServletRequest request, HttpServletResponse response)
   {
      try
      {
         final Object body;
         final int header;
         
         String mime = RestHelperServer.atomHttpAcceptToContentType(request);
         PagingAndFilteringCtx paging = this.parsePagingAndCategoryFilterParameters(request);        
         String name = uri.getDefinitionName();
         
         // "last" is replaced by the ID of the first definition the definitions dispatcher returns
         // under the request's category filter. When there is none, DOCUMENT_NOT_FOUND is thrown.
         if ("last".equals(name))
         {
            name = definitionsDispatcher.txGetLast(
            		parsePagingAndCategoryFilterParameters(request).getCategoryFilter()).getId();
            logger.debug("The last is: " + name);
         }
         
         ReportDocumentsCollectionBean bean = store.feed(name, paging.startIndex, paging.maxResults,
        		 paging.categoryFilter);
         // A read check on the whole collection; throwing here stops rendering before links are
         // set.
         getSecurity().hasPermission(AclPermission.PERM_READ, request, bean);
         setPagingFields(bean, paging);

         boolean relativeUrls = areRelativeUrlsRequired(request);
         String selfLink = getSelfLink(request, relativeUrls);
         final String xmlBase;
         if (relativeUrls)
         	xmlBase = uri.getBaseUri();
         else
            xmlBase = selfLink;
         
         setSystemLinks(request, bean, relativeUrls, selfLink);

         // Out! Render!
         String mimeType = request.getParameter("alt");

         // JSON is chosen from the "alt" query parameter, not from the Accept-derived mime. That
         // mime is still used for Atom.
         if ((mimeType != null) && (isJsonMime(mimeType)))
         {
            bean.setXmlBase(xmlBase);
            body = bean.toJson();
            header = NO_HEADER;
            mime = mimeType;
         }
         else // Atom
         {
            FeedDocument atom = FeedDocument.Factory.newInstance();
            bean.toAtom(atom);
            body = atom;
            atom.getFeed().setBase(RestSchemasHelper.stringToAnySimpleType(xmlBase));      
            logger.debug(atom.toString());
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
    * Same link scheme as the definitions collection, but only FORBIDDEN_OPERATION blinds an entry.
    * An unauthorized error is rethrown and fails the whole request.
    */
   private void setSystemLinks(HttpServletRequest request,
         ReportDocumentsCollectionBean bean, boolean relativeUrls, String selfLink)
   {
      LinkBean[] systemLinks =
      { new LinkBean("self", "application/atom+xml", selfLink),
            new LinkBean("edit", "application/atom+xml", selfLink),
            new LinkBean("alternate", "text/xml", selfLink + "?alt=text/xml"),
            new LinkBean("alternate", "text/plain", selfLink + "?alt=text/plain"),
            new LinkBean("alternate", "text/javascript", selfLink + "?alt=text/javascript"), 

      };

      bean.setSystemLinks(systemLinks, new String[] {"self", "edit", "alternate"});

      ReportDocumentBean[] entries = bean.getReportDocuments();

      // The trailing slash lets entry links be formed as selfLink plus the entry name. The
      // collection links above use the original value.
      if (!selfLink.endsWith("/")) selfLink += "/";

      getSecurity().setEffectivePermissions(bean, request);

      if ((entries != null) && (entries.length > 0))
      {
         logger.debug("  Setting entries system links:");
         for (int i = 0; i < entries.length; i++)
         {
            logger.debug("    " + i + ": " + entries[i].getSelfName());
            try
            {
            	getSecurity().hasPermission(AclPermission.PERM_READ, request, entries[i]);
            	documentDispatcher.setSystemLinksAndCategoriesGet(request, entries[i], selfLink, entries[i].getSelfName());
            } catch (ReportingException e){
            	if (RestErrorCodes.FORBIDDEN_OPERATION.equals(e.getCode())) {
            		// For document, only ID is returned if user does not have permission
            		ReportDocumentBean blind = new ReportDocumentBean();
            		blind.setId(entries[i].getId());
            		entries[i] = blind;
            	} else
            		throw e;
            }
         }

         // Paging links are set only when the page has entries.
         setPagingLinks(request, bean, selfLink);
      }
   }

   /**
    * Same sequence as the definitions collection PUT, but scoped to one definition. The response
    * is sent inside the try block.
    */
   private void dispatchPut(String definitionName, HttpServletRequest request, HttpServletResponse response)
   {
      FeedDocument atom = null;
      ServletInputStream inputStream = null;
      
      try
      {
         inputStream = request.getInputStream();
         atom = FeedDocument.Factory.parse(new NonCloseableInputStream(inputStream));
         ReportDocumentsCollectionBean bean = new ReportDocumentsCollectionBean(atom);
         
         ReportDocumentsCollectionBean previousBean = store.feed(definitionName, 0, 0, null);          
        
         securityPut(request, bean, previousBean);

         // strip incoming links to self and edit, the right ones are set
         // after the update
         bean.stripLinksByRel(new String[] {"self", "edit"});

         // The store's returned bean replaces the incoming one, so links and output reflect the
         // saved state.
         bean = store.update(definitionName, bean);

         String selfLink = getSelfLink(request);
         setSystemLinks(request, bean, false, selfLink);

         atom = FeedDocument.Factory.newInstance();
         bean.toAtom(atom);
         atom.getFeed().setBase(RestSchemasHelper.stringToAnySimpleType(selfLink));

         buildHttpResponse(request, response, HttpServletResponse.SC_OK, HEADER_ASF_CSS, atom, 
               DISPATCHED_TYPE, getLocale(request));        
      }
      catch (final Exception e)
      {  
         buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
         return;
      }
      finally
      {
    	  finalizeDispatch(inputStream);
      }
   }

   /**
    * Takes the first entry of a one-document page of the definition under the filter. A null bean,
    * null array or empty array throws DOCUMENT_NOT_FOUND.
    */
   public ReportDocumentBean txGetLast(String definitionName, CategoryFilter filter)
   {
      logger.debug("Resolving last for definition: " + definitionName);
      ReportDocumentsCollectionBean bean =store.feed(definitionName, 0, 1, filter);

      if ((bean != null) && (bean.getReportDocuments() != null) && (bean.getReportDocuments().length > 0))
      {
         ReportDocumentBean result = bean.getReportDocuments()[0];
         logger.debug("txGetLast: found bean ID="+result.getId());
         logger.debug("txGetLast: found bean selfName="+result.getSelfName());
         return result;
      }
      
      throw new ReportingException(new L10nWar("ReportDocumentsCollectionDispatcher.lastNotFound"), 
            ReportingErrorCodes.DOCUMENT_NOT_FOUND);
   }
}
