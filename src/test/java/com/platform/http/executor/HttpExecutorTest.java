/*
 * Tests the POST, PUT and PATCH executors against a MockWebServer, which the JUnit rule starts
 * before each test and shuts down after it. Each test queues canned answers, builds an executor
 * through the builder chain and runs it. It then reads back the recorded request to check method,
 * path, headers and body. The post helper gives a builder with every required setting valid, so a
 * test can change one setting to probe one rule. Together the tests cover body forms, result
 * typing, non-success handling, routing of failures, required settings and HTTPS.
 */
package com.platform.http.executor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.platform.http.Endpoint;
import com.platform.http.ServiceEndpointProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;

public class HttpExecutorTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    private final OkHttpClient client = new OkHttpClient();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Mapping target for JSON answers; the public field lets Jackson fill id without setters, and
     * a body that is not JSON cannot map to it.
     */
    public static class Item {
        public int id;
    }

    /**
     * Takes the port as a parameter so a test can aim an executor at a server other than the
     * rule's, such as one already shut down.
     */
    private ServiceEndpointProvider provider(int port) {
        return () -> Optional.of(new Endpoint(server.getHostName(), port));
    }

    /**
     * Fills every required setting except the result type, which each test adds; the body is a
     * ready String, so no mapping is needed to send it.
     */
    private <T> HttpPostExecutor.HttpPostExecutorBuilder<T> post() {
        return HttpPostExecutor.<T>builder().client(client).command("cmd").endpointProvider(provider(server.getPort()))
                .url("/x").httpData(new HttpData("b", "text/plain", true)).mapper(mapper);
    }

    /**
     * Guards the setting checks: they must throw IllegalArgumentException themselves, and if a
     * refusal were routed here instead, the AssertionError would make assertThrows fail.
     */
    private static <T> Consumer<Exception, T> mustNotBeCalled() {
        return e -> {
            throw new AssertionError("exceptionConsumer called with " + e);
        };
    }

    @Test
    public void postSendsJsonBodyAndHeadersAndMapsTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"id\":7}"));
        // The map is not flagged serialized, so the mapper writes it as {"name":"box"}, and the
        // query string reaches the server as part of the path.
        Item item = HttpPostExecutor.<Item>builder().client(client).command("create")
                .endpointProvider(provider(server.getPort())).url("/items?tag=a")
                .header(new HeaderPair("X-Trace", "t1"))
                .httpData(new HttpData(Collections.singletonMap("name", "box"), "application/json", false))
                .mapper(mapper).responseType(Item.class).build().execute();

        assertEquals(7, item.id);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/items?tag=a", request.getPath());
        assertEquals("t1", request.getHeader("X-Trace"));
        assertEquals("application/json", request.getHeader("Content-Type"));
        assertEquals("{\"name\":\"box\"}", request.getBody().readUtf8());
    }

    @Test
    public void putSendsSerializedStringAndReturnsString() throws Exception {
        server.enqueue(new MockResponse().setBody("done"));
        // With String as the result type, the raw answer done is returned without JSON parsing.
        String answer = HttpPutExecutor.<String>builder().client(client).command("replace")
                .endpointProvider(provider(server.getPort())).url("/items/7")
                .header(new HeaderPair("X-Trace", "t2"))
                .httpData(new HttpData("{\"id\":7}", "application/json", true))
                .mapper(mapper).responseType(String.class).build().execute();

        assertEquals("done", answer);
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("/items/7", request.getPath());
        assertEquals("t2", request.getHeader("X-Trace"));
        assertEquals("{\"id\":7}", request.getBody().readUtf8());
    }

    @Test
    public void patchSendsSerializedBytesAndReturnsBytes() throws Exception {
        // A Buffer gives a raw byte body, so the byte[] result can be compared byte for byte.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{9, 8})));
        byte[] answer = HttpPatchExecutor.<byte[]>builder().client(client).command("amend")
                .endpointProvider(provider(server.getPort())).url("/items/7")
                .header(new HeaderPair("X-Trace", "t3"))
                .httpData(new HttpData(new byte[]{1, 2, 3}, "application/octet-stream", true))
                .mapper(mapper).responseType(byte[].class).build().execute();

        assertArrayEquals(new byte[]{9, 8}, answer);
        RecordedRequest request = server.takeRequest();
        assertEquals("PATCH", request.getMethod());
        assertEquals("/items/7", request.getPath());
        assertEquals("t3", request.getHeader("X-Trace"));
        assertArrayEquals(new byte[]{1, 2, 3}, request.getBody().readByteArray());
    }

    @Test
    public void serializedDataOfAnotherTypeIsRefused() {
        // An Integer flagged as serialized is neither a String nor a byte[], so execute refuses it
        // before sending anything, which the zero request count confirms.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> this.<String>post()
                .httpData(new HttpData(42, "text/plain", true)).responseType(String.class).build().execute());
        assertEquals("Illegal serialized flag", e.getMessage());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void responseTypeReferenceServesAloneAndWinsOverResponseType() throws Exception {
        server.enqueue(new MockResponse().setBody("\"alone\""));
        assertEquals("alone", this.<String>post().responseTypeReference(new TypeReference<String>() { }).build().execute());
        // The quoted body tells the two settings apart: a raw String result would keep the quotes,
        // as the PUT test shows, so getting quoted without them proves the type reference decided
        // the result.
        server.enqueue(new MockResponse().setBody("\"quoted\""));
        assertEquals("quoted", this.<String>post().responseType(String.class)
                .responseTypeReference(new TypeReference<String>() { }).build().execute());
    }

    @Test
    public void nonSuccessGoesToItsConsumerOrFails() throws Exception {
        // With a consumer set, a 404 becomes that consumer's result; the consumer sees the code,
        // body bytes and headers, here giving 404 missing gone.
        server.enqueue(new MockResponse().setResponseCode(404).setHeader("X-Reason", "gone").setBody("missing"));
        String answer = this.<String>post().responseType(String.class).nonSuccessResponseConsumer(
                r -> r.getCode() + " " + new String(r.getBody()) + " " + r.getHeaders().get("X-Reason")).build().execute();
        assertEquals("404 missing gone", answer);

        // Without a consumer, a 500 becomes an Exception whose message names the command cmd and
        // the code.
        server.enqueue(new MockResponse().setResponseCode(500));
        Exception e = assertThrows(Exception.class, () -> this.<String>post().responseType(String.class).build().execute());
        assertEquals("Service cmd call failure: 500", e.getMessage());
    }

    @Test
    public void failuresInsideTheCallGoToExceptionConsumerOrAreRethrown() throws Exception {
        // Records each failure in order, so the four cases below can be checked by index.
        List<Exception> caught = new ArrayList<>();
        Item fallback = new Item();
        Consumer<Exception, Item> consumer = e -> {
            caught.add(e);
            return fallback;
        };

        // An empty endpoint provider makes URL building throw IllegalStateException, which reaches
        // the consumer instead of escaping execute.
        assertSame(fallback, this.<Item>post().endpointProvider(Optional::empty).responseType(Item.class)
                .exceptionConsumer(consumer).build().execute());
        // A server started and then shut down leaves a port with nothing serving, so the
        // connection fails with an IOException.
        MockWebServer closed = new MockWebServer();
        closed.start();
        closed.shutdown();
        assertSame(fallback, this.<Item>post().endpointProvider(provider(closed.getPort())).responseType(Item.class)
                .exceptionConsumer(consumer).build().execute());
        server.enqueue(new MockResponse().setBody("not json"));
        assertSame(fallback, this.<Item>post().responseType(Item.class).exceptionConsumer(consumer).build().execute());
        // A 503 with no non-success consumer: the failure exception itself is passed to the
        // exception consumer.
        server.enqueue(new MockResponse().setResponseCode(503));
        assertSame(fallback, this.<Item>post().responseType(Item.class).exceptionConsumer(consumer).build().execute());

        assertEquals("no endpoint available", caught.get(0).getMessage());
        assertTrue(caught.get(1) instanceof IOException);
        assertTrue(caught.get(2) instanceof JsonProcessingException);
        assertEquals("Service cmd call failure: 503", caught.get(3).getMessage());

        // The same unparseable body without an exception consumer: the JsonProcessingException is
        // rethrown unchanged.
        server.enqueue(new MockResponse().setBody("not json"));
        assertThrows(JsonProcessingException.class, () -> this.<Item>post().responseType(Item.class).build().execute());
    }

    @Test
    public void missingSettingsAreThrownBeforeAnyCall() {
        // Each line leaves out one required setting; the message names that setting, and the
        // exception consumer must stay uncalled.
        assertRefused("client cant be null", this.<String>post().client(null).responseType(String.class));
        assertRefused("endpointProvider cant be null", this.<String>post().endpointProvider(null).responseType(String.class));
        assertRefused("url cant be null", this.<String>post().url(null).responseType(String.class));
        assertRefused("object mapper cant be null", this.<String>post().mapper(null).responseType(String.class));
        // Only leaving out both responseType and responseTypeReference is refused.
        assertRefused("both responseType and responseTypeReference cant be null", this.<String>post());
        assertRefused("postData cant be null", this.<String>post().httpData(null).responseType(String.class));
        // The PUT and PATCH builders never get httpData, so the body check of each type is the one
        // that fires.
        assertRefused("putData cant be null", HttpPutExecutor.<String>builder().client(client)
                .endpointProvider(provider(server.getPort())).url("/x").mapper(mapper).responseType(String.class)
                .exceptionConsumer(mustNotBeCalled()).build());
        assertRefused("patchData cant be null", HttpPatchExecutor.<String>builder().client(client)
                .endpointProvider(provider(server.getPort())).url("/x").mapper(mapper).responseType(String.class)
                .exceptionConsumer(mustNotBeCalled()).build());
        // No refused call reached the server.
        assertEquals(0, server.getRequestCount());
    }

    /**
     * Adds the consumer that must not be called, so every refusal is known to come straight from
     * the setting check.
     */
    private void assertRefused(String message, HttpPostExecutor.HttpPostExecutorBuilder<String> builder) {
        assertRefused(message, builder.exceptionConsumer(mustNotBeCalled()).build());
    }

    /**
     * build is called outside assertThrows and succeeds, so the settings are checked in execute,
     * not when the executor is built.
     */
    private static void assertRefused(String message, HttpExecutor<String> executor) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, executor::execute).getMessage());
    }

    @Test
    public void secureCallGoesOverHttps() throws Exception {
        // The certificate names the server's host, so hostname verification passes, and the client
        // below trusts only this certificate.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(server.getHostName()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        HandshakeCertificates trusted = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();
        server.enqueue(new MockResponse().setBody("secret"));

        // secure(true) switches only the scheme to https; host, port, path and query still come
        // from the provider and url.
        String answer = this.<String>post().client(new OkHttpClient.Builder()
                        .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager()).build())
                .url("/safe?q=1").responseType(String.class).secure(true).build().execute();

        assertEquals("secret", answer);
        RecordedRequest request = server.takeRequest();
        // Shows the request really arrived over TLS, not only that an answer came back.
        assertTrue(request.getRequestUrl().isHttps());
        assertEquals("/safe?q=1", request.getPath());
    }
}
