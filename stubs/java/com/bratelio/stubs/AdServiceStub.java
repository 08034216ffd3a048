package com.bratelio.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the ad service, which can't be had here: a small HTTP server on this machine
 * (okhttp's MockWebServer) that answers what the SDK asks of it.
 * POST /promote answers stubs/data/promote.json, whose "{base}" is this server's address;
 * GET /files/NAME serves stubs/data/NAME with its Content-Length; GET /track/BUNDLE answers 302
 * with the app's market page as Location; GET /impression/BUNDLE answers 200; POST /install
 * answers {"code":200}. Every request received is kept, and a test may set another answer for a
 * path.
 */
public final class AdServiceStub {
    private static final Path DATA = Paths.get("stubs", "data");

    private final MockWebServer server = new MockWebServer();
    private final List<RecordedRequest> received = new ArrayList<>();
    private final Map<String, MockResponse> overrides = new ConcurrentHashMap<>();

    public AdServiceStub() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (received) {
                    received.add(request);
                }
                return answer(request);
            }
        });
        server.start();
    }

    /** The base address, without a trailing slash, to give the SDK's "bratelio.server" setting. */
    public String baseUrl() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    /** The requests received so far for that path, oldest first. */
    public List<RecordedRequest> requests(String path) {
        List<RecordedRequest> result = new ArrayList<>();
        synchronized (received) {
            for (RecordedRequest request : received) {
                if (request.getRequestUrl().encodedPath().equals(path))
                    result.add(request);
            }
        }
        return result;
    }

    public int requestCount() {
        synchronized (received) {
            return received.size();
        }
    }

    /** A form field of a posted request. */
    public static String formField(RecordedRequest request, String name) {
        String body = request.getBody().clone().readUtf8();
        return HttpUrl.parse("http://form/?" + body).queryParameter(name);
    }

    /** Answers the path with the response from now on; null gives back the usual answer. */
    public void override(String path, MockResponse response) {
        if (response == null)
            overrides.remove(path);
        else
            overrides.put(path, response);
    }

    /** The usual answer to /promote: the data file, pointing at this server. */
    public MockResponse promoteResponse() throws IOException {
        String body = new String(Files.readAllBytes(DATA.resolve("promote.json")), StandardCharsets.UTF_8);
        return json(body.replace("{base}", baseUrl()));
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) {
        MockResponse override = overrides.get(request.getRequestUrl().encodedPath());
        if (override != null)
            return override;
        List<String> segments = request.getRequestUrl().pathSegments();
        String last = segments.get(segments.size() - 1);
        try {
            switch (segments.get(0)) {
                case "promote":
                    return promoteResponse();
                case "install":
                    return json("{\"code\":200}");
                case "files":
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(DATA.resolve(last))));
                case "track":
                    return new MockResponse().setResponseCode(302)
                            .setHeader("Location", "market://details?id=" + last + "&referrer=bratelio");
                case "impression":
                    return new MockResponse().setResponseCode(200);
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(404);
        }
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
