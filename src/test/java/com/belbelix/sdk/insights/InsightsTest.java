package com.belbelix.sdk.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
// instrumented so that Clock.now() reads Robolectric's clock, which the tests advance
@Config(instrumentedPackages = "com.belbelix.sdk.insights")
public class InsightsTest {

    /**
     * Signal keys used as opaque strings; the tests find them in the session files by equality.
     */
    private static final String RESUMED = "68C60C9D9DF61B17438427D45879201A";
    private static final String PAUSED = "EF0F9CF00816F57521371D517C73FE06";
    private static final String SCREEN_OFF = "DACFABB058CE510C434166803D12C1A9";

    /** One request as the server saw it. */
    private static final class Request {
        final String method;
        final String path;
        final String visitorId;
        final String bundle;
        final String contentType;
        final String body;

        Request(String method, String path, String visitorId, String bundle, String contentType,
                String body) {
            this.method = method;
            this.path = path;
            this.visitorId = visitorId;
            this.bundle = bundle;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile: the tests write these fields while the server thread reads them.
     */
    private volatile int configStatus = 200;
    private volatile String configReply;
    private volatile int signalsStatus = 200;
    private HttpServer server;
    private String base;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request is recorded. Only /config gets a body; every other path gets an empty
        // reply with signalsStatus.
        server.createContext("/", exchange -> {
            final InputStream in = exchange.getRequestBody();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            final String path = exchange.getRequestURI().getPath();
            requests.add(new Request(exchange.getRequestMethod(), path,
                    header(exchange, "-Visitor-Id"),
                    header(exchange, "-App-Bundle"),
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    body.toString(StandardCharsets.UTF_8)));
            final byte[] reply = path.equals("/config")
                    ? configReply.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(path.equals("/config") ? configStatus : signalsStatus,
                    reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Insights is a single instance, so each test points it at its own server.
        Insights.instance().setInsightsEndpoint(base + "/config");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The value of the header whose name ends with the suffix (the code's fixed prefix is left as it is). */
    private static String header(HttpExchange exchange, String suffix) {
        for (String name : exchange.getRequestHeaders().keySet()) {
            if (name.toLowerCase().endsWith(suffix.toLowerCase())) {
                return exchange.getRequestHeaders().getFirst(name);
            }
        }
        return null;
    }

    private String config(String... metrics) throws Exception {
        final JSONArray signals = new JSONArray();
        for (String metric : metrics) {
            // Each metric reads "key:state" or "key:state:interval", e.g. "k:ENABLED:1000" gives
            // {"key":"k","state":"ENABLED","interval":1000}.
            final String[] parts = metric.split(":");
            final JSONObject json = new JSONObject().put("key", parts[0]).put("state", parts[1]);
            if (parts.length > 2) {
                json.put("interval", Long.parseLong(parts[2]));
            }
            signals.put(json);
        }
        // The tests move the clock by these amounts: 1000 ms makes collection and sending due, and
        // 2000 ms expires the stored configuration.
        return new JSONObject()
                .put("endpointUrl", base + "/signals")
                .put("sendInterval", 1000)
                .put("ttl", 2000)
                .put("collectionState", "ENABLED")
                .put("signals", signals)
                .toString();
    }

    /** Runs the jobs once, as the job service does, and waits for their completion. */
    private void runJobs() throws Exception {
        // An array, so the lambda can set the flag.
        final boolean[] done = new boolean[1];
        Insights.instance().execute(context, 7, id -> done[0] = true);
        waitFor(() -> done[0]);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 1000 rounds of 10 ms, about 10 s; each round also runs the main looper's pending
        // tasks.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private File[] sessionFiles() {
        // listFiles gives null when the directory cannot be listed, so an empty array is returned
        // instead.
        final File[] files = context.getDir("com_belbelix_insights", Context.MODE_PRIVATE).listFiles();
        return files == null ? new File[0] : files;
    }

    private long count(String method) {
        return requests.stream().filter(r -> r.method.equals(method)).count();
    }

    @Test
    public void collectsDeviceMetricsAndSendsTheRotatedSession() throws Exception {
        configReply = config(MetricInvocationFactory.AIRPLANE_MODE + ":ENABLED:1000",
                MetricInvocationFactory.AVAILABLE_SPACE + ":ENABLED:1000",
                MetricInvocationFactory.LOCK_SCREEN + ":DISABLED:1000");
        // a second setting keeps the endpoint set before it
        Insights.instance().setConnectionTimeout(30000);

        runJobs();
        // On the first run there is no stored configuration, so the only request is the POST that
        // fetches it.
        assertEquals(1, requests.size());
        final Request post = requests.get(0);
        assertEquals("POST /config", post.method + " " + post.path);
        assertFalse(post.visitorId.isEmpty());
        assertEquals(context.getPackageName(), post.bundle);
        assertEquals(0, new JSONObject(post.body).getJSONArray("signals").length());

        // the metrics and the session fall due: collected, rotated and sent
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        runJobs();
        assertEquals(2, requests.size());
        final Request put = requests.get(1);
        assertEquals("PUT /signals", put.method + " " + put.path);
        assertTrue(put.contentType.endsWith("-signals"));
        // The upload is one JSON array on one line; trim drops the line break that ends it.
        final JSONArray line = new JSONArray(put.body.trim());
        // Two entries: lockScreen is DISABLED and is not collected.
        assertEquals(2, line.length());
        assertTrue(put.body.contains("\"key\":\"airplaneMode\",\"value\":false"));
        assertTrue(put.body.contains("\"key\":\"availableSpace\""));
        // After a successful upload the rotated session file is deleted.
        assertEquals(0, sessionFiles().length);

        // the stored configuration expires: the next POST carries the metrics
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        runJobs();
        final Request refresh = requests.get(requests.size() - 1);
        assertEquals("POST", refresh.method);
        final JSONArray sent = new JSONObject(refresh.body).getJSONArray("signals");
        // All three metrics are sent back, including the disabled one with its state.
        assertEquals(3, sent.length());
        assertTrue(refresh.body.contains("\"key\":\"lockScreen\",\"state\":\"DISABLED\""));

        // a reply without signals drops them for good
        configReply = config();
        // The first run after 2 s fetches the reply without signals; the POST after the next 2 s
        // shows whether any survived.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        runJobs();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        runJobs();
        final Request last = requests.stream().filter(r -> r.method.equals("POST")).reduce((a, b) -> b).get();
        assertEquals(0, new JSONObject(last.body).getJSONArray("signals").length());
    }

    @Test
    public void alarmReceiverAndJobServiceKeepTheCycleGoing() throws Exception {
        configReply = config();
        Insights.schedule(context);
        final ShadowAlarmManager alarms =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarms.fireAlarm(alarm);
        // Lets the alarm's receiver run, so it schedules the job.
        shadowOf(Looper.getMainLooper()).idle();

        final JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());
        final JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(ScheduleAlarmJobService.class.getName(), job.getService().getClassName());

        final ScheduleAlarmJobService service =
                Robolectric.setupService(ScheduleAlarmJobService.class);
        // true means the job goes on in the background, so completion is checked through the
        // shadow.
        assertTrue(service.onStartJob(Shadow.newInstanceOf(JobParameters.class)));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        assertEquals(1, count("POST"));
        // RefreshJob has set the next alarm, two minutes out instead of 20 s
        assertEquals(alarm.triggerAtTime + 100000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    private String sessionText() {
        final StringBuilder text = new StringBuilder();
        for (File file : sessionFiles()) {
            text.append(read(file));
        }
        return text.toString();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    @Config(qualifiers = "th-rTH")
    public void trackedActivityAppendsItsEnabledLifecycleSignals() throws Exception {
        // SCREEN_OFF is DISABLED, so the broadcast below must add no line, which leaves two lines.
        configReply = config(RESUMED + ":ENABLED", SCREEN_OFF + ":DISABLED", PAUSED + ":ENABLED");
        Insights.instance().onApplicationCreated((Application) context);
        // settings changed after registering: the same callbacks, and the app's own hook adds nothing
        Insights.instance().setConnectionTimeout(30000);

        final ActivityController<Activity> controller =
                Robolectric.buildActivity(Activity.class).setup();
        Insights.instance().onActivityResumed(controller.get());
        waitFor(() -> sessionText().contains(RESUMED));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        waitFor(() -> sessionText().contains(PAUSED));

        // The session holds one JSON array per line, in the order of the events.
        final String[] lines = sessionText().trim().split("\n");
        assertEquals(2, lines.length);
        assertEquals(RESUMED, new JSONArray(lines[0]).getJSONObject(0).getString("key"));
        assertTrue(new JSONArray(lines[0]).getJSONObject(0).getString("datetime")
                .matches("20\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.*"));
        assertEquals(PAUSED, new JSONArray(lines[1]).getJSONObject(0).getString("key"));
        // Registering the app fetches the configuration once; changing a setting afterwards
        // triggers no second fetch.
        assertEquals(1, count("POST"));
    }

    @Test
    public void refusedOrMalformedConfigurationCollectsAndSendsNothing() throws Exception {
        // a valid body under an error status is not taken
        configStatus = 500;
        configReply = config(MetricInvocationFactory.AIRPLANE_MODE + ":ENABLED:1000");
        runJobs();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        configStatus = 200;
        // Truncated JSON under status 200.
        configReply = "{\"endpointUrl\":";
        runJobs();
        // The retries come after 1 s and then after 2 s of clock time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        runJobs();

        // each failure is retried after its backoff, and nothing is collected or sent
        assertEquals(3, count("POST"));
        assertEquals(0, count("PUT"));
        assertEquals(0, sessionFiles().length);
    }

    @Test
    public void serverErrorOnUploadKeepsTheFileForTheNextRun() throws Exception {
        configReply = config(MetricInvocationFactory.DEVELOPER_OPTIONS + ":ENABLED:1000");
        signalsStatus = 503;
        runJobs();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        runJobs();
        assertEquals(1, count("PUT"));
        final File[] kept = sessionFiles();
        assertEquals(1, kept.length);
        final String content = read(kept[0]);
        // The kept file holds exactly what the failed PUT carried.
        assertEquals(content, requests.get(requests.size() - 1).body);

        // retried after a backoff of one second
        signalsStatus = 200;
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        runJobs();
        final Request retry = requests.get(requests.size() - 1);
        assertEquals("PUT", retry.method);
        assertEquals(content, retry.body);
        assertFalse(kept[0].exists());
    }
}
