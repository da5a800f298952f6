/*
 * Drives the report-definition and library collections end to end by sending mock HTTP requests
 * through the shared server that ServerTestBase starts. Each test publishes its own entries, with
 * ids made distinct by the per-instance suffix, and records their paths in created. The @After
 * hook then deletes those paths as admin, newest first. Helpers build Atom entries and multipart
 * bodies, publish and upload as alice, and read JSON views after checking for 200. Tests that
 * change the shared collection metadata or the dispatcher's settings put the old values back in
 * finally blocks.
 */
package com.ixretia.reporting.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixretia.reporting.rest.resources.ReportDefinitionsCollectionDispatcher;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

/**
 * Through the war: definitions and libraries published, listed, read,
 * changed and deleted, with their bundles.
 */
public class ServerDefinitionJobsTest extends ServerTestBase {

    /**
     * Content type of the Atom entry and feed bodies that the tests post and put.
     */
    private static final String ATOM = "application/atom+xml";

    /**
     * Bytes of hello.rptdesign, read once per class. They serve as the upload, raw POST and PUT
     * bodies, and as the text the stored design must match when read back.
     */
    private static byte[] design;

    /**
     * Base-36 form of nanoTime, taken once per instance, so ids such as "a"+sfx differ between
     * test methods and between runs and cannot clash with entries an earlier run left in the
     * database.
     */
    private final String sfx = Long.toString(System.nanoTime(), 36);

    /** Paths of what a test created, deleted after it. */
    private final List created = new ArrayList();

    /**
     * startServer only builds the context on its first call in the JVM, so this class reuses a
     * server another class may have started already.
     */
    @BeforeClass
    public static void start() throws Exception {
        startServer();
        design = data("hello.rptdesign");
    }

    @After
    public void deleteCreated() throws Exception {
        // Deletes in reverse order, so a path recorded after its parent goes first; the library
        // test records its fr bundle after the library, so the bundle is deleted before the
        // library. Paths are relative to /restSecure/. Statuses are not checked, so entries a test
        // already deleted itself do no harm.
        for (int i = created.size() - 1; i >= 0; i--) {
            send("DELETE", "/restSecure/" + created.get(i), "admin");
        }
    }

    /**
     * Reads a test resource from the /server/ folder of the classpath as raw bytes.
     */
    private static byte[] data(String name) throws Exception {
        return StreamUtils.copyToByteArray(ServerDefinitionJobsTest.class.getResourceAsStream("/server/" + name));
    }

    /**
     * Builds a minimal Atom entry with single-quoted attributes. Values are concatenated without
     * escaping, so ids, titles and terms must be XML-safe. A null category leaves out the category
     * element. A term t is filtered in feeds as {urn:test}t.
     */
    private static String entry(String id, String title, String category) {
        return "<entry xmlns='http://www.w3.org/2005/Atom'><id>" + id + "</id><title>" + title + "</title>"
                + (category == null ? "" : "<category scheme='urn:test' term='" + category + "'/>") + "</entry>";
    }

    /**
     * String-body overload: encodes the body as UTF-8 and hands it to the byte-array send of the
     * base class.
     */
    private static MockHttpServletResponse send(String method, String path, String user, String type, String body)
            throws Exception {
        return send(method, path, user, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Publishes an entry as alice, using the id as its title too, and requires 201, showing the
     * response body on failure. The path is recorded for cleanup only after that check passes.
     */
    private void publish(String id, String category) throws Exception {
        MockHttpServletResponse response = send("POST", "/restSecure/reports", "alice", ATOM, entry(id, id, category));
        assertEquals(response.getContentAsString(), 201, response.getStatus());
        created.add("reports/" + id);
    }

    /**
     * Hand-built multipart/form-data body with boundary "b" and CRLF line ends. It has the text
     * parts id, title "Uploaded" and description "Uploaded file", then a file part named by the
     * file argument with filename f, then the closing boundary. Later checks read back those title
     * and description values.
     */
    private static MockHttpServletResponse upload(String collection, String file, String id, byte[] content)
            throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String part = "--b\r\nContent-Disposition: form-data; name=";
        body.write((part + "id\r\n\r\n" + id + "\r\n" + part + "title\r\n\r\nUploaded\r\n" + part
                + "description\r\n\r\nUploaded file\r\n" + part + file + "; filename=f\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // The content is written raw, after the blank line that ends the file part's headers, so
        // binary bytes pass unchanged.
        body.write(content);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        return send("POST", "/restSecure/" + collection, "alice", "multipart/form-data; boundary=b",
                body.toByteArray());
    }

    /**
     * GETs the path as alice, asserts 200 with the body as failure message, and parses the body as
     * a JSON object.
     */
    private static JSONObject json(String path) throws Exception {
        MockHttpServletResponse response = send("GET", path, "alice");
        assertEquals(response.getContentAsString(), 200, response.getStatus());
        return new JSONObject(response.getContentAsString());
    }

    @Test
    public void definitionsFeedPagesFiltersAndUpdatesItsMetadata() throws Exception {
        publish("a" + sfx, "c" + sfx);
        publish("b" + sfx, "c" + sfx);

        // Anonymous read through /rest, filtered by scheme and term, with pages of one entry. Only
        // b, the later one, is on the first page, so the feed lists newest first.
        String feed = send("GET", "/rest/reports?category={urn:test}c" + sfx + "&max-results=1", null)
                .getContentAsString();
        assertTrue(feed, feed.contains("<id>b" + sfx + "</id>") && !feed.contains("<id>a" + sfx + "</id>"));
        // total-results counts both matches although the page holds one. The next-page link
        // carries start-index=1, so indexes start at zero: index 1 is the second entry, a, as the
        // JSON query below shows.
        assertTrue(feed, feed.contains(">2</rep:total-results>") && feed.contains("start-index=1&amp;max-results=1"));
        JSONObject page = json("/rest/reports?query=c" + sfx + "&start-index=1&alt=text/javascript");
        assertEquals("a" + sfx, page.getJSONArray("entries").getJSONObject(0).getString("id"));
        // The console form of the feed contains a form field named rptdesign.
        assertTrue(send("GET", "/rest/reports?alt=application/x-console", null).getContentAsString()
                .contains("name=\"rptdesign\""));

        // max-results=0 returns no entries but still carries the collection's titles and
        // subtitles.
        String metadata = "/rest/reports?max-results=0&alt=application/json";
        // The current title and subtitle are saved here so the finally block can put them back;
        // the collection metadata is shared by every test and run.
        JSONObject title = json(metadata).getJSONArray("titles").getJSONObject(0);
        JSONObject subtitle = json(metadata).getJSONArray("subtitles").getJSONObject(0);
        try {
            // admin replaces the collection metadata by putting a feed that holds only a title.
            assertEquals(200, send("PUT", "/restSecure/reports", "admin", ATOM,
                    "<feed xmlns='http://www.w3.org/2005/Atom'><title>Reports " + sfx + "</title></feed>").getStatus());
            assertEquals("Reports " + sfx, json(metadata).getJSONArray("titles").getJSONObject(0).getString("text"));
        } finally {
            // Restores both the title and the subtitle with their languages. optString gives ""
            // when a lang is missing, which sends xml:lang=''. The result of the restore is not
            // checked.
            send("PUT", "/restSecure/reports", "admin", ATOM, "<feed xmlns='http://www.w3.org/2005/Atom'>"
                    + "<title xml:lang='" + title.optString("lang") + "'>" + title.getString("text") + "</title>"
                    + "<subtitle xml:lang='" + subtitle.optString("lang") + "'>" + subtitle.getString("text")
                    + "</subtitle></feed>");
        }
    }

    @Test
    public void publishesByUploadRawDesignAndEntryWithinTheSettings() throws Exception {
        // Multipart upload whose file part is named rptdesign; the description part becomes the
        // entry's content text.
        MockHttpServletResponse response = upload("reports", "rptdesign", "u" + sfx, design);
        assertEquals(response.getContentAsString(), 201, response.getStatus());
        created.add("reports/u" + sfx);
        assertEquals("Uploaded file", json("/rest/reports/u" + sfx + "?alt=application/json")
                .getJSONArray("contents").getJSONObject(0).getString("text"));

        // Raw publication: the Slug header gives the id, and the body is the design XML itself,
        // without an Atom entry.
        MockHttpServletRequest raw = request("POST", "/restSecure/reports", "alice");
        raw.addHeader("Slug", "r" + sfx);
        raw.setContentType("application/xml");
        raw.setContent(design);
        assertEquals(201, send(raw).getStatus());
        created.add("reports/r" + sfx);
        // Sending the same request again reuses the same Slug, so the id already exists and the
        // answer is 409.
        assertEquals(409, send(raw).getStatus());
        // XML whose root is in some other namespace is not accepted as a design: 400.
        assertEquals(400, send("POST", "/restSecure/reports", "alice", "application/xml", "<report xmlns='urn:x'/>")
                .getStatus());

        // startServer returns the context that is already running, so the dispatcher bean changed
        // here is the one serving the requests.
        ReportDefinitionsCollectionDispatcher collection = (ReportDefinitionsCollectionDispatcher) startServer()
                .getBean("reportDefinitionsCollectionDispatcher");
        // Recorded before the attempts, so cleanup removes the entry if either attempt is
        // accepted.
        created.add("reports/x" + sfx);
        try {
            // u and r, published above, mean at least two definitions exist, so a limit of 2
            // refuses the next one with a message naming the limit.
            collection.setPublicationLimit(2);
            assertTrue(send("POST", "/restSecure/reports", "alice", ATOM, entry("x" + sfx, "X", null))
                    .getContentAsString().contains("limit of 2"));
            // -1 lifts the limit, so the next refusal can only come from the disabled flag.
            collection.setPublicationLimit(-1);
            collection.setPublicationDisabled(true);
            assertTrue(send("POST", "/restSecure/reports", "alice", ATOM, entry("x" + sfx, "X", null))
                    .getContentAsString().contains("disabled"));
        } finally {
            // Both settings are restored even when an assertion fails, because the bean is shared
            // by all tests in the JVM.
            collection.setPublicationLimit(-1);
            collection.setPublicationDisabled(false);
        }
    }

    @Test
    public void definitionReadsInEveryFormAndChanges() throws Exception {
        publish("d" + sfx, "c" + sfx);
        String path = "/restSecure/reports/d" + sfx;
        // Putting design XML onto an entry that was published as metadata alone attaches a design
        // to it.
        assertEquals(200, send("PUT", path, "alice", "application/xml", design).getStatus());

        // The alias last, filtered by a bare term, returns the newest matching definition as Atom,
        // including the design's parameter who.
        String atom = send("GET", "/rest/reports/last?category=c" + sfx, null).getContentAsString();
        assertTrue(atom, atom.contains("<id>d" + sfx + "</id>") && atom.contains("rptdesign-parameter name=\"who\""));
        assertEquals("d" + sfx, json(path + "?alt=application/json").getString("id"));
        // The XML form returns the stored design unchanged.
        assertEquals(new String(design, "UTF-8"), send("GET", path + "?alt=application/xml", "alice")
                .getContentAsString());
        // The console form links to the definition's documents collection and must carry no empty
        // default-namespace declarations.
        String console = send("GET", path + "?alt=application/x-console", "alice").getContentAsString();
        assertTrue(console, console.contains("/reports/d" + sfx + "/documents/") && !console.contains("xmlns=\"\""));

        // Putting an Atom entry changes only the metadata, such as the title.
        assertEquals(200, send("PUT", path, "alice", ATOM, entry("d" + sfx, "Renamed", null)).getStatus());
        assertEquals("Renamed", json(path + "?alt=application/json").getJSONArray("titles").getJSONObject(0)
                .getString("text"));
        // the entry carries no design: the stored one stays
        assertTrue(send("GET", path, "alice").getContentAsString().contains("rptdesign-parameter"));
        // After deletion the definition answers 404.
        assertEquals(200, send("DELETE", path, "alice").getStatus());
        assertEquals(404, send("GET", path, "alice").getStatus());
    }

    @Test
    public void definitionBundleIsAddedReadReplacedAndDeleted() throws Exception {
        publish("g" + sfx, null);
        String bundle = "/restSecure/reports/g" + sfx + "/bundle?lang=de";
        // substring(12) drops the 12-character "/restSecure/" prefix, leaving
        // "reports/g…/bundle?lang=de" in the form the cleanup expects.
        created.add(bundle.substring(12));
        // Posting a properties file as text/plain creates the German bundle.
        assertEquals(201, send("POST", bundle, "alice", "text/plain", data("hello_de.properties")).getStatus());
        assertEquals("greeting=Hallo\n", send("GET", bundle, "alice").getContentAsString());
        // The definition's JSON now lists a link to the bundle with hreflang de.
        assertTrue(json("/rest/reports/g" + sfx + "?alt=application/json").toString()
                .contains("\"hreflang\":\"de\""));
        assertEquals(200, send("PUT", bundle, "alice", "text/plain", "greeting=Servus").getStatus());
        assertEquals("greeting=Servus", send("GET", bundle, "alice").getContentAsString());
        assertEquals(200, send("DELETE", bundle, "alice").getStatus());
        assertEquals(404, send("GET", bundle, "alice").getStatus());
        // A bundle path with no lang, asked anonymously through /rest, gets 400.
        assertEquals(400, send("GET", "/rest/reports/g" + sfx + "/bundle", null).getStatus());
    }

    @Test
    public void libraryIsUploadedListedReadChangedAndDeletedWithItsBundle() throws Exception {
        byte[] library = data("common.rptlibrary");
        assertEquals(201, upload("libraries", "rptlibrary", "l" + sfx, library).getStatus());
        created.add("libraries/l" + sfx);
        String path = "/restSecure/libraries/l" + sfx;
        // The bundle path is recorded after the library, so cleanup deletes it first if the test
        // stops before its own deletes.
        created.add(path.substring(12) + "/bundle?lang=fr");

        assertTrue(send("GET", "/restSecure/libraries", "alice").getContentAsString().contains("<id>l" + sfx + "</id>"));
        // The title comes from the upload's title part.
        assertEquals("Uploaded", json(path + "?alt=application/json").getJSONArray("titles").getJSONObject(0)
                .getString("text"));
        assertEquals(new String(library, "UTF-8"), send("GET", path + "?alt=application/xml", "alice")
                .getContentAsString());
        // an entry sent back with its links keeps one edit-media link
        assertEquals(200, send("PUT", path, "alice", ATOM, entry("l" + sfx, "Shared", null)
                .replace("</entry>", "<link rel='edit-media' href='http://elsewhere/l'/></entry>")).getStatus());
        // Counts occurrences by splitting: text holding "edit-media" once splits into 2 pieces,
        // and 2 - 1 = 1. The JSON ends with a brace, so no trailing match is lost.
        assertEquals(1, json(path + "?alt=application/json").toString().split("edit-media").length - 1);
        assertTrue(send("GET", path, "alice").getContentAsString().contains("<title>Shared</title>"));
        JSONObject changed = json(path + "?alt=application/json");
        // The PUT above moved the updated time away from the published time.
        assertTrue(!changed.getString("updated").equals(changed.getString("published")));

        assertEquals(201, send("POST", path + "/bundle?lang=fr", "alice", "text/plain", "greeting=Salut").getStatus());
        assertEquals("greeting=Salut", send("GET", path + "/bundle?lang=fr", "alice").getContentAsString());
        assertEquals(200, send("DELETE", path + "/bundle?lang=fr", "alice").getStatus());
        // The library is deleted after its bundle, which was deleted just above.
        assertEquals(200, send("DELETE", path, "alice").getStatus());
        assertEquals(404, send("GET", path, "alice").getStatus());
    }

    @Test
    public void listsARefusedEntryByItsIdAloneAndTheCallersOwnInFull() throws Exception {
        // In each collection, bob and then alice publish an entry whose ACL grants read to its
        // sender alone. alice's is newer and is listed first.
        for (String collection : new String[] {"reports", "libraries"}) {
            // bob's entry first, so alice's newer one is listed before it
            for (String user : new String[] {"bob", "alice"}) {
                String acl = "<rep:acl xmlns:rep='http://ixretia.com/2007/01/reporting'><rep:ace permission='read' "
                        + "principal='" + user + "' principal-type='0'/></rep:acl></entry>";
                // The id is the user's first letter, then p, then the suffix, as in "ap…" and
                // "bp…".
                String id = user.charAt(0) + "p" + sfx;
                assertEquals(201, send("POST", "/restSecure/" + collection, user, ATOM,
                        entry(id, "P", null).replace("</entry>", acl)).getStatus());
                created.add(collection + "/" + id);
            }
            // bob lists with ?all. alice's entry, which he cannot read, shows only its id, closed
            // at once by </entry>. His own shows in full, with a title after the id.
            String feed = send("GET", "/restSecure/" + collection + "?all", "bob").getContentAsString();
            int refused = feed.indexOf("<id>ap" + sfx + "</id></entry>");
            // bob's full entry must come after the refused one, following the newest-first order.
            assertTrue(feed, refused >= 0 && feed.indexOf("<id>bp" + sfx + "</id><title>") > refused);
        }
    }

    @Test
    public void storesAChangeOfOwner() throws Exception {
        // A report and a library share the id o+sfx, so the loop below checks the same change in
        // both collections.
        publish("o" + sfx, null);
        assertEquals(201, upload("libraries", "rptlibrary", "o" + sfx, data("common.rptlibrary")).getStatus());
        created.add("libraries/o" + sfx);
        for (String path : new String[] {"/restSecure/reports/o" + sfx, "/restSecure/libraries/o" + sfx}) {
            // admin puts the entry back with author carol, which changes the stored owner.
            assertEquals(200, send("PUT", path, "admin", ATOM, entry("o" + sfx, "O", null)
                    .replace("</entry>", "<author><name>carol</name></author></entry>")).getStatus());
            // Read as carol, who as the new owner sees herself as owner and has four effective
            // permissions.
            JSONObject stored = new JSONObject(send("GET", path + "?alt=application/json", "carol")
                    .getContentAsString());
            assertEquals("carol", stored.getString("owner"));
            assertEquals(4, stored.getJSONArray("effectivePermissions").length());
        }
    }
}
