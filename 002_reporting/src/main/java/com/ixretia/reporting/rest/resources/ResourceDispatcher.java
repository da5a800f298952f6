/*
 * Serves HTTP requests for report resources, returning either a stored resource or a rendered data
 * set. A GET on a resource URI either streams the stored resource bytes with their stored MIME
 * type, or, for the resource named "content", extracts the report's data rows and returns them as
 * a JSON, CSV or Atom representation. POST, PUT and DELETE on a resource URI raise a
 * ReportingException with an invalid-operation code, while non-resource URIs return false. A
 * definition or document named "last" is resolved through the definitions and document dispatchers
 * before any read. The permission check and the byte fetch are called through the injected tx
 * instance, so tx, the store and the collaborators must be set before a GET that needs them.
 */
package com.ixretia.reporting.rest.resources;

import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.rest.RestConstants;
import com.ixretia.reporting.rest.RestHelperServer;
import com.ixretia.reporting.rest.dispatch.AbstractRestDispatcher;
import com.ixretia.reporting.rest.dispatch.WildcardUriRestDispatcher;
import com.ixretia.reporting.security.AclPermission;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ReportDataCellBean;
import org.ixretia.reporting.model.ReportDataRowBean;
import org.ixretia.reporting.model.ReportDataRowsCollectionBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.model.type.TextBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ResourceStore;
import org.ixretia.reporting.persistency.TypedByteArrayInputStream;
import org.ixretia.reporting.persistency.TypedInputStream;
import org.ixretia.reporting.rendering.DataRow;
import org.ixretia.reporting.rendering.DataRow.Cell;
import org.ixretia.reporting.rendering.RenderingService;
import org.ixretia.reporting.rest.RestUri;
import org.w3.x2005.atom.FeedDocument;
import org.w3.x2005.atom.TextType;

public class ResourceDispatcher extends AbstractRestDispatcher implements RestConstants, WildcardUriRestDispatcher {

    
    private static final Log logger = LogFactory.getLog(ResourceDispatcher.class);    
    /**
     * Used both as the argument of the invalid-operation messages and as the type label handed to
     * buildHttpResponse.
     */
    private static final String DISPATCHED_TYPE = "Resources";
    private ResourceStore store;
    /**
     * Read paths call txGetSecurity and txGet on this reference rather than on the current
     * instance, so a GET fails with a NullPointerException until setTx has been called.
     */
    private ResourceDispatcher tx;
    private ReportDefinitionsCollectionDispatcher definitionsDispatcher;
    private RenderingService renderingService;
    private ReportDocumentDispatcher documentDispatcher;
    
    
        
    public ResourceDispatcher() {
        logger.debug("Resource Dispatcher initialized");
    }
    
    
    
    public void setTx(ResourceDispatcher tx) {
        this.tx = tx;
    }



    public void setDefinitionsDispatcher(ReportDefinitionsCollectionDispatcher definitionsHandler) {
        this.definitionsDispatcher = definitionsHandler;
    }



    public ReportDefinitionsCollectionDispatcher getDefinitionsDispatcher() {
        return definitionsDispatcher;
    }



    /**
     * The store is only read through getStore inside txGet.
     */
    public void setStore(ResourceStore store) {
        this.store = store;
    }



    /**
     * Needed only for the "content" resource, where it extracts the data rows.
     */
    public void setRenderingService(RenderingService renderingService) {
        this.renderingService = renderingService;
    }



    /**
     * Returns true only for a GET on a resource URI. POST, PUT and DELETE throw, and any other
     * method (for example HEAD) or any non-resource URI falls through to false. Method names are
     * compared ignoring case.
     */
    public boolean dispatch(RestUri restUri, HttpServletRequest request, HttpServletResponse response) throws IOException, XmlException {
        logger.debug("Resources...");
        if (restUri.isResourceUri()) {
            logger.debug("  Matched!");
            if (request.getMethod().equalsIgnoreCase("GET")) {
                dispatchGet(restUri, request, response);
                return true;
            } else if (request.getMethod().equalsIgnoreCase("POST")) {
                throw new ReportingException(new L10nWar("ReportResourceDispatcher.1").arg(DISPATCHED_TYPE), RestErrorCodes.REST_INVALID_OPERATION);
            } else if (request.getMethod().equalsIgnoreCase("PUT")) {
                throw new ReportingException(new L10nWar("ReportResourceDispatcher.2").arg(DISPATCHED_TYPE), RestErrorCodes.REST_INVALID_OPERATION);
            } else if (request.getMethod().equalsIgnoreCase("DELETE")) {
                throw new ReportingException(new L10nWar("ReportResourceDispatcher.3").arg(DISPATCHED_TYPE), RestErrorCodes.REST_INVALID_OPERATION);
            }
        }
        return false;
    }


    /**
     * Reads the whole resource into memory with inputStreamToByteArray and rewraps it together
     * with the MIME type reported by the original stream. An IOException while copying becomes a
     * ReportingException carrying the byteArrayError message.
     */
    public TypedByteArrayInputStream txGet(final String definitionName, final String resolvedDocumentName, final String resourceName) {      
        try {
            final TypedInputStream resourceStream = getStore().get(definitionName, resolvedDocumentName, resourceName);
            final ByteArrayInputStream stream = new ByteArrayInputStream(RestHelperServer.inputStreamToByteArray(resourceStream));
            return new TypedByteArrayInputStream(stream, resourceStream.getMime());
           
        } catch (IOException e) {
            throw new ReportingException(new L10nWar("ReportResourceDispatcher.byteArrayError"), e);
        }   
    }


    private void dispatchGet(final RestUri restUri, final HttpServletRequest request, final HttpServletResponse response) {
        logger.debug("  URI: " + restUri);
        final String resourceName = restUri.getResourceName();
        logger.debug("  Resource name: " + resourceName);
        String definitionName = restUri.getDefinitionName();
        // Replaces the literal definition name "last" with the id of the most recent definition;
        // any other name passes through unchanged.
        definitionName = resolveLastDefinition(definitionName);
              
        String resolvedDocumentName = restUri.getDocumentName();
        
        CategoryFilter categoryFilter = null;
        // Only the literal document name "last" triggers lookup of the latest document, filtered
        // by the paging and category parameters parsed from the request. Otherwise the URI's
        // document name is used as given and the category filter stays null.
        if ("last".equals(resolvedDocumentName)) {
            categoryFilter = parsePagingAndCategoryFilterParameters(request).getCategoryFilter();
            resolvedDocumentName = documentDispatcher.txResolveLastDocument(definitionName, resolvedDocumentName, null, request, categoryFilter);   
        }
        
        // The resource name "content" is never looked up in the store. It is rendered from the
        // report's extracted data instead, and the method returns before the raw-resource path
        // below.
        if ("content".equals(restUri.getResourceName())) {
            logger.debug("  Data set to be rendered as Atom feed...");
            String mime = RestHelperServer.atomHttpAcceptToContentType(request);
            // The MIME type derived from the Accept header may be replaced, depending on the
            // request, before the representation is chosen.
            mime = firefoxSwitchMime(request, mime);
            
            final ReportDataRowsCollectionBean bean = datasetToAtom(restUri, request, definitionName, resolvedDocumentName);
            Object result = null;
            // A JSON MIME type yields bean.toJson() and "text/csv" passes the bean itself to
            // buildHttpResponse. Any other type, including Atom, builds a FeedDocument through
            // toAtom.
            if (isJsonMime(mime)) {
                result = bean.toJson();
                
            } else if ("text/csv".equals(mime)) {
                result = bean;
                
            } else {
                final FeedDocument atom = FeedDocument.Factory.newInstance();
                bean.toAtom(atom, new AtomOptions(false));
                result = atom;
                
            }
            buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER, mime, getLocale(request), result, DISPATCHED_TYPE);
            return;
        }        
        logger.debug("Returning the resource directly (no redirect)...");
        // The read check runs before any bytes are fetched. Its returned owner is not needed on
        // this path.
        tx.txGetSecurity(definitionName, resolvedDocumentName, request);
        final TypedByteArrayInputStream stream = tx.txGet(definitionName, resolvedDocumentName, resourceName);
        logger.debug("Resource MIME Type: " + stream.getMime());
        // The raw stream is sent with the stored MIME type and a null locale, whereas the
        // "content" branch passes the request locale.
        buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER, stream.getMime(), null, stream.getStream(), DISPATCHED_TYPE);

    }


    /**
     * "last".equals handles a null name, which is returned unchanged. txGetLast(null) is expected
     * to return a definition whose id is used.
     */
    private String resolveLastDefinition(final String definitionName) {
        String resolvedDefinitionName = definitionName;
        if ("last".equals(resolvedDefinitionName)) {
            resolvedDefinitionName = getDefinitionsDispatcher().txGetLast(null).getId();
            logger.debug("The last definition is: " + resolvedDefinitionName); 
        }
        return resolvedDefinitionName;
    }


    /**
     * Builds the feed bean for the "content" resource: a collection with title, owner, timestamp
     * and system links, plus one row bean per extracted data row that passes the dataset filter.
     */
    private ReportDataRowsCollectionBean datasetToAtom(RestUri restUri, final HttpServletRequest request, 
                                             final String resolvedDefinitionName, final String resolvedDocumentName) {        
        logger.debug("=-> datasetToAtom");
        // The document owner returned by the read check is stamped on the collection and on every
        // row.
        final String owner = tx.txGetSecurity(resolvedDefinitionName, resolvedDocumentName, request);
        
        // The optional "dataset" parameter selects rows by result set. When it is null or empty,
        // every row is kept.
        final String dataset = request.getParameter("dataset");
        final DataRow[] rows = renderingService.extractData(resolvedDefinitionName, resolvedDocumentName, dataset, getLocale(request));
        // A single timestamp is shared by the collection's updated time and each row's updated and
        // published times.
        final long timestamp = System.currentTimeMillis();
        
        final ReportDataRowsCollectionBean collectionBean = new ReportDataRowsCollectionBean();
        collectionBean.setId(restUri.toString());
        // Title and subtitle use the document name as it appears in the URI, so a request for
        // "last" shows "last" rather than the resolved name.
        collectionBean.setTitle(new TextBean(new L10nWar("ResourceDispatcher.feedTitle").arg(restUri.getDocumentName()).getString(getLocale(request))));
        collectionBean.setSubtitle(new TextBean(new L10nWar("ResourceDispatcher.feedSubtitle").arg(restUri.getDocumentName()).getString(getLocale(request))));
        collectionBean.setOwner(owner);
        collectionBean.setUpdated(timestamp);
        final String selfLink = getSelfLink(request);
        logger.debug("    Document  : " + selfLink);
        final List systemLinks = new ArrayList();
        systemLinks.add(new LinkBean("self", "application/atom+xml", selfLink + (dataset == null ? "" : "?dataset=" + dataset)));
        systemLinks.add(new LinkBean("alternate", "text/plain", selfLink + "?alt=text/plain" + (dataset == null ? "" : "&dataset=" + dataset)));
        collectionBean.setSystemLinks((LinkBean[])systemLinks.toArray(new LinkBean[systemLinks.size()]), new String[] {"self", "edit", "alternate", "urn:com:ixretia:reporting:kind:definition", "urn:com:ixretia:reporting:kind:execution"});
                
        // When the data set is null or empty, the collection is returned with no row array set.
        if (rows != null && rows.length > 0) {
            logger.debug("   There are " + rows.length + " rows in the data set!");
            final List rowBeansArray = new ArrayList();
            
            
            for (int i=0; i< rows.length; i++) {
                // A row is kept when no dataset was requested or when its result set equals the
                // requested one exactly.
                if (dataset == null || dataset.length() <= 0 || dataset.equals(rows[i].getResultSet())) {
                ReportDataRowBean rowBean = new ReportDataRowBean();
                rowBeansArray.add(rowBean);
                rowBean.setOwner(owner);
                rowBean.setUpdated(timestamp);
                rowBean.setPublished(timestamp);
                rowBean.setResultSet(rows[i].getResultSet());
                
                String atomId = rows[i].getID();
                logger.debug("  [id]: " + atomId); 
                
                String atomTitle = null;
                final StringBuffer atomContent = new StringBuffer();
                
                
                final Cell[] cells = rows[i].getCells();
                String alternateLink = null;

                if (cells != null && cells.length > 0) {
                    final ReportDataCellBean cellBeans[] = new ReportDataCellBean[cells.length];
                    rowBean.setDataCells(cellBeans);
                    boolean titleColumnFound = false;
                    // The first cell's value is the fallback title. Until a "title" column is
                    // found, each "name" column overrides it, and a "title" column wins and stops
                    // further matching. Columns [id, name, title] give the title value, [id, name]
                    // give the name value, and [id] gives the id value.
                    atomTitle = cells[0].getValue(); // default title in case there is no 'name' or 'title' column

                    
                    for (int j=0; j < cells.length; j++) {
                      if (!titleColumnFound) {
                        if (cells[j].isColumnIgnoreCase("name")) {
                              atomTitle = cells[j].getValue();
                          }
                        if (cells[j].isColumnIgnoreCase("title")) {
                            titleColumnFound = true;
                            atomTitle = cells[j].getValue();
                        }
                      }
                      // Only the first "link_alternate" column is kept, compared ignoring case.
                      if (alternateLink == null && cells[j].isColumnIgnoreCase("link_alternate")) {
                          alternateLink = cells[j].getValue();
                      }
                      
                      // Builds the row's HTML content with escaped values. A link cell becomes a
                      // bold italic anchor labelled with its display name, and every other cell
                      // becomes a "label: value" line.
                      if (cells[j].isLink()) {
                          atomContent.append("<i><b><a href='");
                          atomContent.append(RestHelperServer.escapeHtml(cells[j].getValue()));
                          atomContent.append("'>");
                          atomContent.append(RestHelperServer.escapeHtml(getNiceColumnName(cells[j])));
                          atomContent.append("</a></b></i><br/>");
                      } else {
                          atomContent.append("<i><b>");
                          atomContent.append(RestHelperServer.escapeHtml(getNiceColumnName(cells[j])));
                          atomContent.append("</b></i>:    ");
                          atomContent.append(RestHelperServer.escapeHtml(cells[j].getValue()));
                          atomContent.append("<br/>");
                      }
                      
                      
                      cellBeans[j] = new ReportDataCellBean();
                      cellBeans[j].setColumnAlias(cells[j].getColumnAlias());
                      cellBeans[j].setColumnLabel(cells[j].getColumnLabel());
                      cellBeans[j].setColumnName(cells[j].getColumnName());
                      cellBeans[j].setValue(cells[j].getValue());
                      // Each link cell also adds an untyped alternate link to the row.
                      if (cells[j].isLink()) {
                          rowBean.addLink(new LinkBean("alternate", null, cells[j].getValue()));
                      }
                    }
                }
                // A "link_alternate" value discards every link added from link cells and leaves a
                // single Atom alternate link. A row with no links at all falls back to the
                // document's self link.
                if (alternateLink != null) {
                    rowBean.setLinks(new LinkBean[0]);
                    rowBean.addLink(new LinkBean("alternate", "application/atom+xml", alternateLink));
                } else if (rowBean.getLinksCount() == 0) {
                    rowBean.addLink(new LinkBean("alternate", "application/atom+xml", selfLink));
                }
                logger.debug("  [content]: " + atomContent.toString());
                logger.debug("  [title]: " + atomTitle);
                
                rowBean.setId(atomId);
                // The title is sent as plain text and the content as HTML, matching the escaping
                // done above.
                rowBean.setTitle(new TextBean(atomTitle, TextType.Type.INT_TEXT, ""));
                rowBean.setContent(new TextBean(atomContent.toString(), TextType.Type.INT_HTML, ""));
            
                                
                
                }
            }
            
            // When the dataset filter rejects every row, this array is empty rather than null.
            final ReportDataRowBean[] rowBeans =  (ReportDataRowBean[]) rowBeansArray.toArray(new ReportDataRowBean[rowBeansArray.size()]);
            
            collectionBean.setReportDataRows(rowBeans);
            

        } else {
            logger.debug("   There are NO rows in data set!");
        }
        return collectionBean;
        
    }
    
    /**
     * Loads the document's ACL entries and owner, then checks READ permission for the request
     * against them. The owner is returned for stamping on feed entries. The method is protected so
     * that read paths can call it through tx.
     */
    protected String txGetSecurity(final String resolvedDefinitionName, final String resolvedDocumentName, final HttpServletRequest request) {
        @SuppressWarnings("unchecked")
        final Set acl = getSecurity().getAclRdbmsHelper().getDocumentAclEntries(resolvedDefinitionName, resolvedDocumentName);
        final String owner = getSecurity().getAclRdbmsHelper().getDocumentOwner(resolvedDefinitionName, resolvedDocumentName);
        getSecurity().hasPermission(AclPermission.PERM_READ, request, acl, owner);
        return owner;
    }


    /**
     * Precedence is label, then alias, then column name. For name "cust_id", alias "cid" and a
     * null label the result is "cid"; adding the label "Customer" gives "Customer".
     */
    private String getNiceColumnName(final Cell cell) {
        logger.debug("name#alias#label: " + cell.getColumnName() + " # " + cell.getColumnAlias() + " # " + cell.getColumnLabel());
        String result = cell.getColumnName();
        if (cell.getColumnAlias() != null) {
            result = cell.getColumnAlias();
        }
        if (cell.getColumnLabel() != null) {
            result = cell.getColumnLabel();
        }
        return result;
    }
    
    /**
     * This dispatcher is used only to resolve a document named "last".
     */
    public void setDocumentDispatcher(ReportDocumentDispatcher handler) {
        documentDispatcher = handler;
    }

    /**
     * @return the store
     */
    public ResourceStore getStore() {
        return store;
    }
    
}
