/*
 * Drives the LqtServer servlet through mocked HTTP requests, and the FenraVex class directly, to
 * check server creation, record processing, options, logging, registry reads, status replies,
 * pooled servers and reply formats. Each test gets a fresh temporary folder holding a Country
 * registry table. The call helper builds a request mock from a URI, headers, a body and parameter
 * pairs, runs doGet or doPost on a new servlet, and captures the status and body in a Reply. Every
 * id that passes through created is remembered so the @After step can destroy it and then the
 * pool.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import fenraVex.FenraVex;

public class LqtServerTest
{
	/**
	 * A fresh folder for each test, used as the knowledge repository path in every create request.
	 */
	@Rule
	public TemporaryFolder repository = new TemporaryFolder();
	/**
	 * Caps each test at a minute, including the concurrency and lock-wait tests, so a deadlock
	 * fails the test instead of hanging the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/**
	 * Ids registered by created and destroyed by destroyServersAndPool; ids a test already
	 * destroyed are destroyed again there, and that reply is not checked.
	 */
	private final List<String> serverIds = new ArrayList<String>();
	private String path;

	/**
	 * The captured response: status stays 200 unless setStatus or sendError is called, and body
	 * gathers everything the servlet writes.
	 */
	static class Reply
	{
		int status = HttpServletResponse.SC_OK;
		StringWriter body = new StringWriter();

		/**
		 * Throws if the body is not a JSON object, so it cannot be used on JSONP or XML replies.
		 */
		JSONObject json() throws Exception
		{
			return new JSONObject(body.toString());
		}
	}

	@Before
	public void writeRegistry() throws Exception
	{
		path = repository.getRoot().getPath();
		// A registry table named Country with the single key DE, read by the readregistry tests.
		Files.writeString(repository.newFile("Country.properties").toPath(), "DE=Germany\n");
	}

	@After
	public void destroyServersAndPool() throws Exception
	{
		// Destroys each per-server id first, then sends /destroy without an id to tear down the
		// pool; none of these replies is checked.
		for (String id : serverIds)
			get("/" + id + "/destroy");
		get("/destroy");
	}

	/**
	 * The uri is the path after the servlet prefix, for example "/abc/status", and params are
	 * name/value pairs, so an odd count throws at params[i + 1].
	 */
	private Reply call(boolean post, String uri, String accept, String contentType, String body, String... params) throws Exception
	{
		HttpServletRequest req = mock(HttpServletRequest.class);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		// For example ("path", p) becomes path -> [p]; a repeated name keeps only its last value.
		for (int i = 0; i < params.length; i += 2)
			parameters.put(params[i], new String[] { params[i + 1] });
		when(req.getRequestURI()).thenReturn("/fenraVex/lqt" + uri);
		when(req.getParameterMap()).thenReturn(parameters);
		// Mirrors the map, giving the first value of a name, or null for an absent one.
		when(req.getParameter(anyString())).thenAnswer(a -> parameters.containsKey(a.getArgument(0)) ? parameters.get(a.getArgument(0))[0] : null);
		when(req.getHeader("Accept")).thenReturn(accept);
		when(req.getHeader("Content-Type")).thenReturn(contentType);
		// A null body is served as empty input so that doPost can still read from the reader.
		when(req.getReader()).thenReturn(new BufferedReader(new StringReader(body == null ? "" : body)));
		Reply reply = new Reply();
		// Writes go straight into the reply's StringWriter, so body is complete once the servlet
		// returns.
		when(resp.getWriter()).thenReturn(new PrintWriter(reply.body, true));
		// Both setStatus and sendError record the code; the message passed to sendError is
		// dropped, so error text is visible only if the servlet also writes it to the body.
		doAnswer(a -> reply.status = a.getArgument(0)).when(resp).setStatus(anyInt());
		doAnswer(a -> reply.status = a.getArgument(0)).when(resp).sendError(anyInt(), anyString());
		// A new servlet for every call, so servers must survive between calls outside the servlet
		// instance.
		if (post)
			new LqtServer().doPost(req, resp);
		else
			new LqtServer().doGet(req, resp);
		return reply;
	}

	private Reply get(String uri, String... params) throws Exception
	{
		return call(false, uri, null, null, null, params);
	}

	private Reply post(String uri, String json) throws Exception
	{
		// Sends JSON only; tests that need XML, plain text or an Accept header use call directly.
		return call(true, uri, null, "application/json", json);
	}

	/**
	 * Fails the test unless status is OK, and registers the new id for cleanup before returning
	 * it.
	 */
	private String created(Reply reply) throws Exception
	{
		JSONObject result = reply.json();
		assertEquals("OK", result.getString("status"));
		serverIds.add(result.getString("ServerId"));
		return result.getString("ServerId");
	}

	private String createServer() throws Exception
	{
		return created(post("/", new JSONObject().put("path", path).toString()));
	}

	@Test
	public void createsServerFromQueryJsonAndXml() throws Exception
	{
		// The same path is sent as a query parameter, in a JSON body and in an XML body with an
		// <lqt> root; three distinct ids prove three separate servers.
		created(get("/", "path", path));
		created(post("/", new JSONObject().put("path", path).toString()));
		created(call(true, "/", null, "application/xml", "<lqt><path>" + path + "</path></lqt>"));
		assertEquals(3, serverIds.stream().distinct().count());
	}

	@Test
	public void createsAndDestroysServersConcurrently() throws Exception
	{
		List<String> failures = Collections.synchronizedList(new ArrayList<String>());
		List<Thread> threads = new ArrayList<Thread>();
		// Runs 8 threads of 5000 create/destroy pairs each, 40000 rounds through FenraVex without
		// the servlet. Each exception's text is collected so it is not lost inside a thread.
		for (int t = 0; t < 8; t++)
			threads.add(new Thread(() -> {
				for (int i = 0; i < 5000; i++)
					try {
						String id = new JSONObject(new FenraVex().create(new JSONObject().put("path", path))).getString("ServerId");
						new FenraVex(id).destroy();
					} catch (Exception e) {
						failures.add(e.toString());
					}
			}));
		threads.forEach(Thread::start);
		for (Thread thread : threads)
			thread.join();
		// Comparing against "[]" puts every failure text into the assertion message.
		assertEquals("[]", failures.toString());
	}

	@Test
	public void createFailsWithoutPathOrFolder() throws Exception
	{
		// Sending no path gives status error with "path not set", while a path to a missing folder
		// gives ssInvalidDataDirectory and echoes that path.
		JSONObject noPath = get("/").json();
		assertEquals("error", noPath.getString("status"));
		assertTrue(noPath.getString("ErrorMessage").contains("path not set"));

		JSONObject noFolder = get("/", "path", path + "/missing").json();
		assertEquals("ssInvalidDataDirectory", noFolder.getString("status"));
		assertTrue(noFolder.getString("ErrorMessage").contains(path + "/missing"));
	}

	@Test
	public void processesRecordsByGetAndPost() throws Exception
	{
		String id = createServer();

		// Bracketed names are decoded into nested JSON: lqtInputRecord[Address1] becomes a field
		// of lqtInputRecord, and lqtProcessList[0][type] becomes the type of the first entry.
		JSONObject byGet = get("/" + id + "/process", "lqtInputRecord[Address1]", " 12  main st ",
				"lqtInputRecord[City]", "BERLIN", "lqtProcessList[0][type]", "Verify").json();
		JSONObject location = byGet.getJSONArray("results").getJSONObject(0);
		// " 12  main st " must come back trimmed, single-spaced and upper-cased as "12 MAIN ST"
		// with Status "11", and City, sent as BERLIN, must carry no Status key.
		assertEquals("12 MAIN ST", location.getJSONObject("Address1").getString("Value"));
		assertEquals("11", location.getJSONObject("Address1").getString("Status"));
		assertFalse(location.getJSONObject("City").has("Status"));

		// The JSON number 12345 is accepted as a field value and returned as the string "12345".
		// Two Verify entries give two result records; index 1 is the second record.
		JSONArray byPost = post("/" + id + "/process",
				"{\"lqtInputRecord\":{\"Zip\":12345},\"lqtProcessList\":[{\"type\":\"Verify\"},{\"type\":\"Verify\"}]}").json().getJSONArray("results");
		assertEquals(2, byPost.length());
		assertEquals("12345", byPost.getJSONObject(1).getJSONObject("Zip").getString("Value"));

		// Without an lqtProcessList a result is still produced, so a default process run is
		// expected.
		JSONObject byDefault = post("/" + id + "/process", "{\"lqtInputRecord\":{\"City\":\"Bonn\"}}").json();
		assertEquals("BONN", byDefault.getJSONArray("results").getJSONObject(0).getJSONObject("City").getString("Value"));

		// The lqtProcessList[] suffix turns into a plain array whose first element is the string
		// Verify.
		assertEquals("Verify", new FenraVex().deparam(Map.of("lqtProcessList[]", new String[] { "Verify" })).getJSONArray("lqtProcessList").getString(0));
	}

	@Test
	public void processRejectsUnknownTypeAndEmptyRecord() throws Exception
	{
		String id = createServer();

		// A single lqtProcessList object instead of an array is taken as one entry. The unknown
		// type Guess gives only psError in the reply, and the type name appears through lasterror.
		JSONObject unknown = post("/" + id + "/process", "{\"lqtInputRecord\":{\"City\":\"Bonn\"},\"lqtProcessList\":{\"type\":\"Guess\"}}").json();
		assertEquals("error", unknown.getString("status"));
		assertEquals("psError", unknown.getString("ErrorMessage"));
		assertTrue(get("/" + id + "/lasterror").json().getString("LastError").contains("Guess"));

		// An empty JSON body carries no input record and is reported as psInvalidInputRecord.
		assertEquals("psInvalidInputRecord", post("/" + id + "/process", "{}").json().getString("ErrorMessage"));
	}

	@Test
	public void setsAndReadsOptions() throws Exception
	{
		String id = createServer();

		// Options are read back by name, and an option that was never set reads as an empty string
		// rather than an error.
		assertEquals("OK", post("/" + id + "/option", "{\"Country\":\"DE\"}").json().getString("status"));
		assertEquals("DE", get("/" + id + "/option/Country").json().getString("OptionValue"));
		assertEquals("", get("/" + id + "/option/Language").json().getString("OptionValue"));

		// GET /option without a name gives status 500, with the message in the JSON body.
		Reply noName = get("/" + id + "/option");
		assertEquals(500, noName.status);
		assertTrue(noName.json().getString("ErrorMessage").contains("Option name required."));
	}

	@Test
	public void logsMessage() throws Exception
	{
		String id = createServer();
		// System.err is swapped to capture the log line and restored in finally, so a failed
		// assertion cannot leave later tests writing into this buffer.
		PrintStream stderr = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			assertEquals("OK", post("/" + id + "/log", "{\"msg\":\"hello engine\"}").json().getString("status"));
		} finally {
			System.setErr(stderr);
		}
		assertTrue(log.toString().contains("hello engine"));
	}

	@Test
	public void reportsStatusVersionAndLastError() throws Exception
	{
		String id = createServer();

		// A fresh server reports ssOK, a non-empty version and an empty last error.
		assertEquals("ssOK", get("/" + id + "/status").json().getString("ServerStatus"));
		assertFalse(get("/" + id + "/version").json().getString("Version").isEmpty());
		assertEquals("", get("/" + id + "/lasterror").json().getString("LastError"));
	}

	@Test
	public void readsRegistryAndReportsMissingKey() throws Exception
	{
		String id = createServer();

		assertEquals("Germany", get("/" + id + "/readregistry", "tablename", "Country", "key", "DE").json().getString("content"));

		// A missing key gives ssError with the key in the message, and it leaves the server status
		// at ssError until the next successful read of DE resets it to ssOK.
		JSONObject missing = get("/" + id + "/readregistry", "tablename", "Country", "key", "FR").json();
		assertEquals("ssError", missing.getString("status"));
		assertTrue(missing.getString("ErrorMessage").contains("FR"));
		assertEquals("ssError", get("/" + id + "/status").json().getString("ServerStatus"));

		get("/" + id + "/readregistry", "tablename", "Country", "key", "DE");
		assertEquals("ssOK", get("/" + id + "/status").json().getString("ServerStatus"));
	}

	@Test
	public void destroyedServerIsUnknown() throws Exception
	{
		String id = createServer();

		// A destroyed id is unknown, so requests to it give 400; shutdown has the same effect on a
		// later process call.
		assertEquals("OK", get("/" + id + "/destroy").json().getString("status"));
		assertEquals(400, get("/" + id + "/status").status);

		String other = createServer();
		assertEquals("OK", post("/" + other + "/shutdown", "{}").json().getString("status"));
		assertEquals(400, post("/" + other + "/process", "{}").status);

		// a process call that waited on the server's lock while it was destroyed finds it gone
		String waited = createServer();
		FenraVex waiting = new FenraVex(waited);
		JSONObject request = new JSONObject("{\"lqtInputRecord\":{\"City\":\"Bonn\"}}");
		String[] late = new String[1];
		Thread waiter = new Thread(() -> late[0] = waiting.process(request));
		// Reflection fetches the static serverLockMap so the test can hold the monitor for that
		// id. The waiter is started inside the block and spun on until BLOCKED, which ensures it
		// is waiting on that monitor before destroy runs.
		Field locks = FenraVex.class.getDeclaredField("serverLockMap");
		locks.setAccessible(true);
		synchronized (((Map<?, ?>) locks.get(null)).get(waited)) {
			waiter.start();
			while (waiter.getState() != Thread.State.BLOCKED)
				Thread.yield();
			get("/" + waited + "/destroy");
		}
		waiter.join();
		// The waiter's write to late[0] is read after join, which makes it visible here.
		assertTrue(new JSONObject(late[0]).getString("ErrorMessage").contains("not exist"));
	}

	@Test
	public void poolServesEveryFunction() throws Exception
	{
		// Before any pool exists, pool requests without an id give 500.
		assertEquals(500, get("/status").status);

		// A create request with poolSize builds a pool of 2 servers with Country set to DE, and
		// /status shows both. No id is registered, so @After's /destroy removes the pool.
		assertEquals("OK", call(true, "/", null, "text/xml",
				"<lqt><path>" + path + "</path><poolSize>2</poolSize><lqtServerOptions><Country>DE</Country></lqtServerOptions></lqt>").json().getString("status"));
		JSONObject status = get("/status").json();
		assertEquals(2, status.getInt("size"));
		assertEquals("DE", status.getJSONObject("lqtServerOptions").getString("Country"));

		assertEquals("OK", post("/option", "{\"Language\":\"en\"}").json().getString("status"));
		// requests whose options can't be restored still hand their servers back to the pool
		for (int i = 0; i < 2; i++)
			assertEquals(500, post("/process", "{\"lqtInputRecord\":{\"City\":\"Bonn\"},\"lqtServerOptions\":\"Language\"}").status);
		// The two failing calls above match the pool size of 2, so the calls below succeed only if
		// both servers were handed back. The pool answers an option read under the option's own
		// name, Language, not OptionValue.
		assertEquals("en", get("/option/Language").json().getString("Language"));
		assertFalse(get("/version").json().getString("Version").isEmpty());
		assertEquals("Germany", get("/readregistry", "tablename", "Country", "key", "DE").json().getString("content"));

		JSONObject byGet = get("/process", "lqtInputRecord[City]", "bonn").json();
		assertEquals("BONN", byGet.getJSONArray("results").getJSONObject(0).getJSONObject("City").getString("Value"));
		// In pool mode an unknown process type shows psError both in the reply and in the pool's
		// /lasterror.
		assertEquals("psError", post("/process", "{\"lqtInputRecord\":{\"City\":\"Bonn\"},\"lqtProcessList\":[{\"type\":\"Guess\"}]}").json().getString("ErrorMessage"));
		assertEquals("psError", get("/lasterror").json().getString("LastError"));

		// After /destroy the pool is gone, and /status reports that it is not yet initiated.
		assertEquals("OK", get("/destroy").json().getString("status"));
		assertTrue(get("/status").json().getString("ErrorMessage").contains("not yet initiated"));
	}

	@Test
	public void answersJsonpAndXml() throws Exception
	{
		String id = createServer();

		// A callback name wraps the JSON in a JSONP call, while a callback such as alert(1) is
		// refused with 400.
		assertTrue(get("/" + id + "/status", "callback", "show").body.toString().startsWith("show({"));
		assertEquals(400, get("/" + id + "/status", "callback", "alert(1)").status);

		// An Accept header of application/xml switches the reply to XML with an <lqt> root holding
		// ServerStatus as an element.
		String xml = call(false, "/" + id + "/status", "application/xml", null, null).body.toString();
		assertTrue(xml.contains("<lqt>") && xml.contains("<ServerStatus>ssOK</ServerStatus>"));
	}

	@Test
	public void rejectsOtherBodiesAndUnknownFunctions() throws Exception
	{
		String id = createServer();

		// Create accepts only JSON, or XML with an <lqt> root; a form-style text body or another
		// XML root gives 400, as do unknown function names by GET or POST.
		assertEquals(400, call(true, "/", null, "text/plain", "path=" + path).status);
		assertEquals(400, call(true, "/", null, "application/xml", "<other/>").status);
		assertEquals(400, get("/" + id + "/unknown").status);
		assertEquals(400, post("/" + id + "/unknown", "{}").status);
	}
}
