/*
 * Drives the POST, PUT and PATCH executors against one live service whose host and port come from
 * the two arguments, with one client, mapper and endpoint provider shared by every call. The calls
 * differ in the body they send (an object left to the mapper, a ready String, ready bytes) and in
 * how the result type is given.
 */
package com.platform.http.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.platform.http.Endpoint;
import com.platform.http.ServiceEndpointProvider;
import com.platform.http.executor.HeaderPair;
import com.platform.http.executor.HttpData;
import com.platform.http.executor.HttpPatchExecutor;
import com.platform.http.executor.HttpPostExecutor;
import com.platform.http.executor.HttpPutExecutor;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import okhttp3.OkHttpClient;

/**
 * Runs a POST, a PUT, a PATCH and a call to a missing path against the service at host and port
 * (args), printing each result.
 */
public class EchoExample {

    public static void main(String[] args) throws Exception {
        OkHttpClient client = new OkHttpClient();
        ObjectMapper mapper = new ObjectMapper();
        ServiceEndpointProvider provider = () -> Optional.of(new Endpoint(args[0], Integer.parseInt(args[1])));

        Map<String, Object> order = new LinkedHashMap<>();
        order.put("item", "box");
        order.put("count", 2);
        // The map is not marked serialized, so the mapper writes it as JSON; LinkedHashMap keeps
        // insertion order, giving {"item":"box","count":2}, and an echoed answer reads back into a
        // Map.
        Map posted = HttpPostExecutor.<Map>builder().client(client).command("post-echo").endpointProvider(provider)
                .url("/echo?via=post").httpData(new HttpData(order, "application/json", false))
                .mapper(mapper).responseType(Map.class).build().execute();
        System.out.println("POST: " + posted);

        // A serialized String goes out as is, and with String as the result type the answer's raw
        // text comes back.
        String put = HttpPutExecutor.<String>builder().client(client).command("put-echo").endpointProvider(provider)
                .url("/echo").header(new HeaderPair("X-Trace", "example"))
                .httpData(new HttpData("plain text", "text/plain", true))
                .mapper(mapper).responseType(String.class).build().execute();
        System.out.println("PUT: " + put);

        // A generic List<Integer> needs a TypeReference, since List.class cannot carry the element
        // type.
        List<Integer> patched = HttpPatchExecutor.<List<Integer>>builder().client(client).command("patch-echo")
                .endpointProvider(provider).url("/echo")
                .httpData(new HttpData("[1,2,3]".getBytes(StandardCharsets.UTF_8), "application/json", true))
                .mapper(mapper).responseTypeReference(new TypeReference<List<Integer>>() { }).build().execute();
        System.out.println("PATCH: " + patched);

        // A 404 from an unknown path goes to the non-success consumer, which turns it into the
        // text status 404 instead of an exception.
        String missing = HttpPostExecutor.<String>builder().client(client).command("post-missing")
                .endpointProvider(provider).url("/missing").httpData(new HttpData("{}", "application/json", true))
                .mapper(mapper).responseType(String.class)
                .nonSuccessResponseConsumer(response -> "status " + response.getCode()).build().execute();
        System.out.println("missing path: " + missing);
    }
}
