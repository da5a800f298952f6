/*
 * Builds two small XHTML pages with XmlBeans: an execution console whose form holds a single
 * submit button, and an upload console whose multipart form holds a file field, ID, title and
 * description fields and an Upload button. Each builder creates the document, then a head with a
 * title and a body with an h1 carrying the same text, and then a form that posts to the given URL.
 * XmlCursor does the text, attribute and child-element insertion, and each cursor is disposed when
 * its element is done. The private helper adds one labelled input wrapped in its own div.
 */
package com.ixretia.reporting.rest.dispatch;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.ixretia.reporting.ReportingConstants;
import org.w3.x1999.xhtml.BodyDocument;
import org.w3.x1999.xhtml.DivDocument;
import org.w3.x1999.xhtml.FormDocument;
import org.w3.x1999.xhtml.H1Document;
import org.w3.x1999.xhtml.HeadDocument;
import org.w3.x1999.xhtml.HtmlDocument;
import org.w3.x1999.xhtml.TitleDocument;

public class RestConsoles implements ReportingConstants {

    /** 
     * Builds simple html document for execution of reports.
     * @param urlToPost - URL that handles post. Used in action parameter.
     * @return
     */
    public static HtmlDocument buildExecutionConsole(String urlToPost) {
        HtmlDocument htmlDoc = HtmlDocument.Factory.newInstance();
        
        HtmlDocument.Html html = htmlDoc.addNewHtml();
        HeadDocument.Head head = html.addNewHead();
        TitleDocument.Title title = head.addNewTitle();
        // The new title is empty, so moving to its first content token places the cursor inside it
        // and insertChars becomes the element's text.
        XmlCursor c = title.newCursor();
        c.toFirstContentToken();
        c.insertChars("Report Definition Console");
        c.dispose();

        BodyDocument.Body body = html.addNewBody();
        H1Document.H1 h1 = body.addNewH1();
        c = h1.newCursor();
        c.toFirstContentToken();
        c.insertChars("Report Definition Console");
        c.dispose();
        
        FormDocument.Form form = body.addNewForm();
        c = form.newCursor();
        // The form is still empty, so its end token sits directly after its start token; inserting
        // attributes there attaches them to the form itself.
        c.toEndToken();
        
        c.insertAttributeWithValue("method", "POST");
        c.insertAttributeWithValue("action", urlToPost);

        // beginElement adds the button as a child of the form and leaves the cursor inside it, so
        // the type attribute and label text that follow belong to the button, not the form.
        c.beginElement(new QName("http://www.w3.org/1999/xhtml", "button"));
        c.toFirstContentToken();
        c.insertAttributeWithValue("type","submit");
        c.insertChars("Execute Report Definition");        

        c.dispose();
        
        return htmlDoc;    
    }
    
    /** 
     * Builds simple html document that allows to upload definitions or libraries.
     * @param definition == true for definition, libraries otherwise
     * @param urlToPost - URL that handles post. Used in action parameter.
     * @return
     */
    public static HtmlDocument buildUploadConsole(boolean definition, String urlToPost) {
        HtmlDocument htmlDoc = HtmlDocument.Factory.newInstance();
        
        HtmlDocument.Html html = htmlDoc.addNewHtml();
        HeadDocument.Head head = html.addNewHead();

        TitleDocument.Title title = head.addNewTitle();
        XmlCursor c = title.newCursor();
        c.toFirstContentToken();
        // The flag only picks the wording; the same choice is repeated for the h1 below.
        if(definition){
            c.insertChars("Report Definitions Collection Console");
        } else {
            c.insertChars("Report Libraries Collection Console");
        }
        c.dispose();
        
        BodyDocument.Body body = html.addNewBody();
        H1Document.H1 h1 = body.addNewH1();
        c = h1.newCursor();
        c.toFirstContentToken();
        if(definition){
            c.insertChars("Report Definitions Collection Console");
        } else {
            c.insertChars("Report Libraries Collection Console");
        }
        c.dispose();
        
        FormDocument.Form form = body.addNewForm();
        c = form.newCursor();
        c.toEndToken();
        c.insertAttributeWithValue("method", "POST");
        c.insertAttributeWithValue("action", urlToPost);
        // The multipart encoding is needed for the browser to send the selected file's contents
        // rather than just its name.
        c.insertAttributeWithValue("enctype", "multipart/form-data");
        c.dispose();
        
        // The file field's name differs by kind, rptdesign or rptlibrary, so whatever handles the
        // post can tell which was uploaded.
        if(definition){
            buildUploadConsoleAddDiv(form, "Report Definition to upload: ", "file", "rptdesign");
        } else {
            buildUploadConsoleAddDiv(form, "Report Library to upload: ", "file", "rptlibrary");
        }
        // Each call appends a new div, so the fields appear in call order after the file field.
        buildUploadConsoleAddDiv(form, "ID (NCName): ", "text", "id");
        buildUploadConsoleAddDiv(form, "Title (text): ", "text", "title");
        buildUploadConsoleAddDiv(form, "Description (text): ", "text", "description");

        // Add div with button
        DivDocument.Div div = form.addNewDiv();
        // Added last, so the Upload button follows all input fields inside the form.
        c = div.newCursor();
        c.toFirstContentToken();
        c.beginElement(new QName("http://www.w3.org/1999/xhtml", "input"));
        c.toFirstContentToken();
        c.insertAttributeWithValue("type", "submit");
        c.insertAttributeWithValue("value", "Upload");
        c.dispose();
        
        return htmlDoc;    
    }
    /**
     * Appends a div holding the label text followed by an input element that carries only the
     * given type and name attributes.
     */
    private static void buildUploadConsoleAddDiv(FormDocument.Form form, String description, String type, String name) {
        // Add div with labelled input
        DivDocument.Div div = form.addNewDiv();
        XmlCursor c = div.newCursor();
        c.toFirstContentToken();
        // Text goes in before the input element, so it reads as the input's label.
        c.insertChars(description);
        c.beginElement(new QName("http://www.w3.org/1999/xhtml", "input"));
        c.toFirstContentToken();
        c.insertAttributeWithValue("type",  type);
        c.insertAttributeWithValue("name", name);
        c.dispose();
    }
}
