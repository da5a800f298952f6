/*
 * Runs a design with parameters end to end through the shared server. The design is published once
 * in @BeforeClass under a nanoTime-derived id and deleted in @AfterClass, so every test shares
 * that definition and its documents collection. post wraps fragments into an Atom entry. execute
 * adds an HTML rendering parameter to get a synchronous run, expects 303, and turns the location
 * into a path below the context path. Tests then read documents, rows, images and executions,
 * check what other users may see, and exercise the cleaning limits. They use separate users or
 * categories so they leave each other's documents alone.
 */
package com.ixretia.reporting.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Against the war: a design with a parameter, a data set and an image,
 * published by alice, runs synchronously and through the queue; its documents, rows, image and
 * executions are read, listed, updated, refused and cleaned.
 */
public class ServerExecutionJobsTest extends ServerTestBase {

    /**
     * Definition id unique to each run, so documents from earlier runs are not counted.
     */
    private static final String DEFINITION = "exec" + System.nanoTime();

    /**
     * The trailing slash lets tests append a document name and another slash, as in
     * DOCUMENTS+"fig/".
     */
    private static final String DOCUMENTS = "/restSecure/reports/" + DEFINITION + "/documents/";

    /**
     * Category scheme unique to this definition, so category filters match only this run's
     * documents.
     */
    private static final String SCHEME = "urn:test:" + DEFINITION;

    @BeforeClass
    public static void publish() throws Exception {
        startServer();
        // Raw publication as alice: the Slug header sets the id and the body is the design file.
        MockHttpServletRequest request = request("POST", "/restSecure/reports", "alice");
        request.addHeader("Slug", DEFINITION);
        request.setContentType("application/xml");
        // The path is relative to the working directory, so tests must run from the module
        // directory.
        request.setContent(Files.readAllBytes(Paths.get("src/test/resources/server/basket.rptdesign")));
        assertEquals(201, send(request).getStatus());
    }

    @AfterClass
    public static void deleteDefinition() throws Exception {
        // The status is not checked; the definition may already be gone.
        send("DELETE", "/restSecure/reports/" + DEFINITION, "alice");
    }

    /**
     * Declares the reporting namespace under prefix r, which all callers' fragments use, and adds
     * the title t.
     */
    private static MockHttpServletResponse post(String user, String entry) throws Exception {
        return send("POST", DOCUMENTS, user, "application/atom+xml",
                ("<entry xmlns='http://www.w3.org/2005/Atom' xmlns:r='http://ixretia.com/2007/01/reporting'>"
                        + "<title>t</title>" + entry + "</entry>").getBytes("UTF-8"));
    }

    /**
     * Runs the design synchronously and returns the path of the document that the 303 names,
     * without its rendering parameters.
     */
    private static String execute(String user, String entry) throws Exception {
        MockHttpServletResponse response = post(user, entry
                + "<r:rendering-parameters><r:parameter name='alt'>text/html</r:parameter></r:rendering-parameters>");
        assertEquals(response.getContentAsString(), 303, response.getStatus());
        // The location is a full URL with ?alt=text/html. path cuts it down to the part after the
        // context path, and the alt query is removed, giving for example DOCUMENTS+"fig/".
        return path(response.getHeader("location")).replace("?alt=text/html", "");
    }

    /**
     * Keeps what follows the first occurrence of the context path:
     * ".../soa/reporting/restSecure/reports/x/" becomes "/restSecure/reports/x/".
     */
    private static String path(String url) {
        return url.substring(url.indexOf(CONTEXT_PATH) + CONTEXT_PATH.length());
    }

    /**
     * Asserts the status, with the body as failure message, and returns the body.
     */
    private static String get(String path, String user, int status) throws Exception {
        MockHttpServletResponse response = send("GET", path, user);
        assertEquals(response.getContentAsString(), status, response.getStatus());
        return response.getContentAsString();
    }

    private static JSONObject json(String path, String user) throws Exception {
        return new JSONObject(get(path, user, 200));
    }

    /**
     * A category element in this run's scheme, for filtering and cleaning by term.
     */
    private static String category(String term) {
        return "<category scheme='" + SCHEME + "' term='" + term + "'/>";
    }

    @Test
    public void executesSynchronouslyWithItsParameters() throws Exception {
        // The execution parameter id names the document, so fig yields DOCUMENTS+"fig/". The
        // report parameter first is fig too, and it shows in the rendered HTML.
        String document = execute("alice", "<r:report-parameters><r:parameter name='first'>fig</r:parameter>"
                + "</r:report-parameters><r:execution-parameters><r:parameter name='id'>fig</r:parameter>"
                + "</r:execution-parameters>");
        assertEquals(DOCUMENTS + "fig/", document);
        assertTrue(get(document, "alice", 200).contains("fig"));

        // a body that is no Atom entry runs with the defaults
        MockHttpServletResponse response = send("POST", DOCUMENTS, "alice", "text/plain", new byte[0]);
        // Even an empty text/plain body gets the 303 of a synchronous run; the default output
        // contains apple.
        assertEquals(303, response.getStatus());
        assertTrue(get(path(response.getHeader("location")), "alice", 200).contains("apple"));
    }

    @Test
    public void executesAnEntryThroughTheQueueAsItsSender() throws Exception {
        // No rendering parameters here, so the run is queued: 201, with the Slug plum naming the
        // document.
        MockHttpServletRequest request = request("POST", DOCUMENTS, "alice");
        request.addHeader("Slug", "plum");
        request.setContentType("application/atom+xml");
        request.setContent(("<entry xmlns='http://www.w3.org/2005/Atom'><title>t</title><report-parameters "
                + "xmlns='http://ixretia.com/2007/01/reporting'><parameter name='first'>plum</parameter>"
                + "</report-parameters></entry>").getBytes("UTF-8"));
        MockHttpServletResponse response = send(request);
        assertEquals(response.getContentAsString(), 201, response.getStatus());
        assertTrue(response.getContentAsString().contains(DOCUMENTS + "plum/"));

        String status = null;
        // Polls up to 300 times, 100 ms apart (about 30 s), reading the status as the first
        // category term of the execution, until it is finished.
        for (int i = 0; i < 300 && !"finished".equals(status); i++) {
            Thread.sleep(100);
            status = json(DOCUMENTS.replace("/documents/", "/executions/") + "plum/?alt=application/json", "alice")
                    .getJSONArray("categories").getJSONObject(0).getString("term");
        }
        assertEquals("finished", status);
        // Line ends are reduced to \n before comparing. The caller column holds alice, so the
        // queued run used the sender's identity.
        assertEquals("name,caller,link_more\nplum,alice,http://fruit/plum\npear,alice,http://fruit/pear\n",
                get(DOCUMENTS + "plum/content?alt=text/csv", "alice", 200).replace("\r", ""));
    }

    @Test
    public void listsPagesFiltersAndUpdatesTheDocuments() throws Exception {
        // Filter value in the {scheme}term form.
        String listed = "{" + SCHEME + "}listed";
        execute("alice", category("listed"));
        // Two documents in the listed category; the second is the newest.
        String newest = execute("alice", category("listed"));

        // One entry per page out of two in total. The sole entry is the newest, and its selfName
        // is its last path segment.
        JSONObject page = json(DOCUMENTS + "?alt=application/json&max-results=1&category=" + listed, "alice");
        assertEquals(2, page.getInt("totalResults"));
        assertEquals(1, page.getJSONArray("entries").length());
        assertEquals(DOCUMENTS + page.getJSONArray("entries").getJSONObject(0).getString("selfName") + "/", newest);
        // The second page, at start-index=1, links back to the first with rel previous.
        assertTrue(get(DOCUMENTS + "?start-index=1&max-results=1&category=" + listed, "alice", 200)
                .contains("rel=\"previous\""));

        // A PUT on the collection path, without a trailing slash, sets the feed title, which bob
        // then sees in the listing.
        MockHttpServletResponse response = send("PUT", "/restSecure/reports/" + DEFINITION + "/documents", "alice",
                "application/atom+xml", "<feed xmlns='http://www.w3.org/2005/Atom'><title>Baskets</title></feed>"
                        .getBytes("UTF-8"));
        assertEquals(200, response.getStatus());
        assertTrue(get(DOCUMENTS + "?max-results=0", "bob", 200).contains("<title>Baskets</title>"));
    }

    @Test
    public void readsRendersUpdatesAndDeletesADocument() throws Exception {
        String document = execute("alice", "");
        JSONObject meta = json(document + "?alt=application/json", "alice");
        // The first category term carries the run's status.
        assertEquals("finished", meta.getJSONArray("categories").getJSONObject(0).getString("term"));
        assertTrue(get(document + "?alt=application/atom+xml", "alice", 200).contains("term=\"finished\""));

        // The document path without its trailing slash, asked for PDF, redirects with 303 to a
        // rendering that begins with %PDF.
        MockHttpServletResponse response = send("GET", document.substring(0, document.length() - 1)
                + "?alt=application/pdf", "alice");
        assertEquals(303, response.getStatus());
        assertTrue(get(path(response.getHeader("location")), "alice", 200).startsWith("%PDF"));
        // the XLSX emitter runs on POI 3.9, which needs the XMLBeans that the schemas share
        assertTrue(get(document + "?alt=application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "alice", 200).startsWith("PK"));
        // DOCUMENTS+"last/" redirects to the newest document, which is the one just created.
        assertEquals(document, path(send("GET", DOCUMENTS + "last/", "alice").getHeader("location")));

        // Putting an Atom entry renames the document and moves its updated time.
        response = send("PUT", document, "alice", "application/atom+xml",
                "<entry xmlns='http://www.w3.org/2005/Atom'><title>Renamed</title></entry>".getBytes("UTF-8"));
        assertEquals(200, response.getStatus());
        JSONObject renamed = json(document + "?alt=application/json", "alice");
        assertEquals("Renamed", renamed.getJSONArray("titles").getJSONObject(0).getString("text"));
        assertTrue(!renamed.getString("updated").equals(meta.getString("updated")));
        // the alias of the newest document deletes it with its execution
        assertEquals(200, send("DELETE", DOCUMENTS + "last/", "alice").getStatus());
        get(document + "?alt=application/json", "alice", 404);
        get(document.replace("/documents/", "/executions/"), "alice", 404);
    }

    @Test
    public void givesTheDataRowsAndTheImageOfTheDocument() throws Exception {
        String document = execute("alice", "");
        // The rows of the default run come from content as JSON: two rows, the second with first
        // cell pear and a link to its fruit.
        JSONArray rows = json(document + "content?alt=application/json", "alice").getJSONArray("entries");
        assertEquals(2, rows.length());
        assertEquals("pear", rows.getJSONObject(1).getJSONArray("dataCells").getJSONObject(0).getString("value"));
        assertEquals("http://fruit/pear", rows.getJSONObject(1).getJSONArray("links").getJSONObject(0).getString("href"));
        // The dataset parameter selects the data set; its Atom form names each column, caller
        // among them.
        assertTrue(get(document + "content?alt=application/atom+xml&dataset=fruit", "alice", 200)
                .contains("column-name=\"caller\""));
        // An unknown data set gives an empty CSV with 200.
        assertEquals("", get(document + "content?alt=text/csv&dataset=other", "alice", 200));

        // Finds the rendered image's file name, such as image-x.png, in the HTML. group(1) is read
        // relative to the document path.
        Matcher image = Pattern.compile("documents/[^/]+/(image-\\w+\\.png)").matcher(get(document, "alice", 200));
        assertTrue(image.find());
        MockHttpServletResponse response = send("GET", document + image.group(1), "alice");
        assertEquals("image/png", response.getContentType());
    }

    @Test
    public void listsAndReadsTheExecutions() throws Exception {
        // Keeps the document name: ".../documents/fig/" becomes "fig".
        String name = execute("alice", "").replaceAll(".*/documents/([^/]+)/", "$1");
        String executions = "/restSecure/reports/" + DEFINITION + "/executions";
        // a filtered page also counts the executions that pass the filter
        JSONArray entries = json(executions + "?alt=application/json&max-results=50&category=finished", "alice")
                .getJSONArray("entries");
        // The name must appear among the first 50 finished executions.
        boolean listed = false;
        for (int i = 0; i < entries.length(); i++) {
            listed |= name.equals(entries.getJSONObject(i).optString("selfName"));
        }
        assertTrue(listed);
        // With a trailing slash the execution reads as Atom; without it and with alt=json, it
        // gives JSON carrying the same selfName.
        assertTrue(get(executions + "/" + name + "/", "alice", 200).contains("term=\"finished\""));
        assertEquals(name, json(executions + "/" + name + "?alt=application/json", "alice").getString("selfName"));
    }

    @Test
    public void refusesAPrivateDocumentAndListsOnlyItsId() throws Exception {
        // bob's entry puts the document in his listing, without the permission to read it
        String document = execute("alice", "<r:acl><r:ace permission='read' principal='alice' principal-type='0'/>"
                + "<r:ace permission='write' principal='bob' principal-type='0'/></r:acl>");
        // The sender stays owner. The two ACEs are stored, and the owner gets write-acl among the
        // effective permissions.
        JSONObject meta = json(document + "?alt=application/json", "alice");
        assertEquals("alice", meta.getString("owner"));
        assertEquals(2, meta.getJSONArray("acl").length());
        assertTrue(meta.getJSONArray("effectivePermissions").toList().contains("write-acl"));

        get(document + "?alt=application/json", "bob", 403);
        get(document, "bob", 403);
        get(document + "content?alt=text/csv", "bob", 403);
        // An anonymous request on the public /rest path gets 307, not the content.
        assertEquals(307, send("GET", document.replace("/restSecure/", "/rest/"), null).getStatus());

        // With ?all, bob's listing holds the document by id with a null selfName.
        JSONArray entries = json(DOCUMENTS + "?alt=application/json&all", "bob").getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            if (meta.getString("id").equals(entries.getJSONObject(i).getString("id"))) {
                assertTrue(entries.getJSONObject(i).isNull("selfName"));
                return;
            }
        }
        // Reached only when bob's listing lacks the document.
        throw new AssertionError("not listed");
    }

    @Test
    public void cleansTheDocumentsOfTheUserAfterAnExecution() throws Exception {
        // carol's documents only, so the other tests keep theirs
        String kept = execute("carol", category("weekly"));
        // A document-ttl of 60 sets an expiration date about 60 s ahead.
        String shortLived = execute("carol", category("weekly")
                + "<r:execution-parameters><r:parameter name='document-ttl'>60</r:parameter></r:execution-parameters>");
        long expires = Instant.parse(json(shortLived + "?alt=application/json", "carol")
                .getString("expirationDate")).toEpochMilli();
        // Allows 30 s of drift: expiring at now+60000 gives a difference of 0, which is below
        // 30000.
        assertTrue(Math.abs(expires - System.currentTimeMillis() - 60000) < 30000);

        // A run limiting carol's weekly documents to 1 deletes the short-lived one and keeps kept.
        execute("carol", "<r:execution-parameters><r:parameter name='cleaning-category'>{" + SCHEME
                + "}weekly</r:parameter><r:parameter name='maximum-user-category-documents'>1</r:parameter>"
                + "</r:execution-parameters>");
        get(shortLived + "?alt=application/json", "carol", 404);
        get(kept + "?alt=application/json", "carol", 200);

        // A limit of 1 on all carol's documents leaves only this run's own document and deletes
        // kept.
        String last = execute("carol", "<r:execution-parameters><r:parameter name='maximum-user-documents'>1"
                + "</r:parameter></r:execution-parameters>");
        get(kept + "?alt=application/json", "carol", 404);
        get(last + "?alt=application/json", "carol", 200);
    }
}
