package rocks.wildmud.android.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garteria.mobile.newapps.AppTestBase;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The flattened k=v rules, the three post forms and the Status sequence, against a recording server. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private HttpServer mServer;
    private String mBase;
    private String mQuery;
    private String mToken;
    private String mContentType;
    private String mBody;
    private final List<Request.Status> mStatuses = new ArrayList<>();
    private String mResponse;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into mBase after start.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mQuery = exchange.getRequestURI().getRawQuery();
            mToken = exchange.getRequestHeaders().getFirst("Access-Token");
            mContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole body is read before answering, so a multipart body is complete in mBody by
            // the time the client sees its reply.
            in.transferTo(body);
            mBody = body.toString("UTF-8");
            byte[] answer = "{\"code\":200}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private Request.CallBack record() {
        return (request, response, status) -> {
            mStatuses.add(status);
            // Only a Finished report carries a received body; Fail reports null.
            if (status == Request.Status.Finished) {
                mResponse = response;
            }
        };
    }

    private void waitForEnd() {
        AppTestBase.waitUntil(() -> mStatuses.contains(Request.Status.End));
    }

    @Test
    public void getEncodesParamsIntoQueryAndSplitsHeadersAtFirstEquals() {
        // The space in the keyword is encoded as '+' and each character as UTF-8 percent escapes.
        // The header splits at its first '=', so the token keeps its trailing "==".
        new Request().get(mBase + "/api/billboard", "keyword=公告 一&c_id=2", "Access-Token=abc==", record());
        waitForEnd();
        assertEquals("keyword=%E5%85%AC%E5%91%8A+%E4%B8%80&c_id=2", mQuery);
        assertEquals("abc==", mToken);
        assertEquals(List.of(Request.Status.Finished, Request.Status.End), mStatuses);
        assertEquals("{\"code\":200}", mResponse);
    }

    @Test
    public void postSendsJsonFormRawContentOrMultipart() throws Exception {
        // The Content-Type value contains "json", so the form fields go out as a JSON object
        // rather than urlencoded.
        new Request().post(mBase + "/a", "account=a1&password=p", "Content-Type=application/json", record());
        waitForEnd();
        assertEquals("a1", new org.json.JSONObject(mBody).getString("account"));

        mStatuses.clear();
        // With non-null content, that string is the body as is and form is not read.
        new Request().post(mBase + "/b", null, "Content-Type=application/json&Access-Token=t", "{\"id\":\"7\"}", record());
        waitForEnd();
        assertEquals("{\"id\":\"7\"}", mBody);
        assertEquals("t", mToken);

        mStatuses.clear();
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
        // The files map is non-empty, so this goes as multipart with a generated boundary placed
        // in the Content-Type header.
        new Request().post(mBase + "/c", "place=客廳", null, "file=" + photo.getPath(), "Access-Token=t", record());
        waitForEnd();
        assertTrue(mContentType.startsWith("multipart/form-data; boundary="));
        assertTrue(mBody.contains("name=\"place\"") && mBody.contains("客廳"));
        assertTrue(mBody.contains("name=\"file\"; filename=\"" + photo.getName() + "\"") && mBody.contains("JPEGDATA"));
    }

    @Test
    public void noAnswerReportsFailThenEnd() {
        // With the server stopped the connection fails, so Fail comes in place of Finished,
        // followed by End.
        mServer.stop(0);
        new Request().get(mBase + "/gone", null, null, record());
        waitForEnd();
        assertEquals(List.of(Request.Status.Fail, Request.Status.End), mStatuses);
    }
}
