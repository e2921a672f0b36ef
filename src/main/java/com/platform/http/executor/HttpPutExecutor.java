/*
 * Builds OkHttp PUT requests on top of BaseHttpExecutor, and requires a request body. Callers
 * configure it through the nested builder, whose build() turns the gathered headers into an
 * immutable list. The constructor forwards every value unchanged to the superclass.
 * preconditions() runs the inherited checks before checking httpData. getRequest(HttpUrl)
 * assembles the URL, the serialized body from getRequestBody() and the headers into a PUT Request.
 */
package com.platform.http.executor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.platform.http.ServiceEndpointProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok skips the static logger, so equality, hashing and toString depend only on the superclass
 * state.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class HttpPutExecutor<T> extends BaseHttpExecutor<T> {

  private static final Logger log = LoggerFactory.getLogger(HttpPutExecutor.class);

  /**
   * Forwards all arguments unchanged to the superclass, so nothing is checked or defaulted here.
   */
  public HttpPutExecutor(OkHttpClient client, String command, ServiceEndpointProvider endpointProvider, String url, List<HeaderPair> headers, HttpData httpData, ObjectMapper mapper, Class<T> responseType, boolean secure, Consumer<Exception, T> exceptionConsumer, Consumer<ExtractedResponse, T> nonSuccessResponseConsumer, TypeReference<T> responseTypeReference) {
    super(client, command, endpointProvider, url, headers, httpData, mapper, responseType, secure, exceptionConsumer, nonSuccessResponseConsumer, responseTypeReference);
  }

  /**
   * A PUT cannot be sent without a payload, so after the inherited checks httpData goes to
   * HttpUtils.checkNull with a PUT-specific message.
   */
  @Override
  public void preconditions() {
    super.preconditions();
    HttpUtils.checkNull(httpData, "putData cant be null");
  }

  /**
   * Uses the serialized body for the PUT, and any JsonProcessingException while building it
   * reaches the caller. Headers are set in list order and Request.Builder.header overwrites
   * earlier values of the same name; for example, [Authorization: x, Authorization: y] leaves only
   * Authorization: y.
   */
  @Override
  public Request getRequest(HttpUrl httpUrl) throws JsonProcessingException {
    final Request.Builder requestBuilder = new Request.Builder().url(httpUrl).put(getRequestBody());
    // build() never supplies null, so this guard covers only executors created through the public
    // constructor.
    if (headers != null) {
      headers.forEach(h -> requestBuilder.header(h.getName(), h.getValue()));
    }
    return requestBuilder.build();
  }

  public static <T> HttpPutExecutorBuilder<T> builder() {
    return new HttpPutExecutorBuilder<T>();
  }

  /**
   * Collects settings without validation or synchronization; problems such as a missing httpData
   * appear only once the executor checks its preconditions.
   */
  public static class HttpPutExecutorBuilder<T> {
    private OkHttpClient client;
    private String command;
    private ServiceEndpointProvider endpointProvider;
    private String url;
    /**
     * Null until a header method runs, and build() maps null to an empty list.
     */
    private ArrayList<HeaderPair> headers;
    private HttpData httpData;
    private ObjectMapper mapper;
    private Class<T> responseType;
    private boolean secure;
    private Consumer<Exception, T> exceptionConsumer;
    private Consumer<ExtractedResponse, T> nonSuccessResponseConsumer;
    private TypeReference<T> responseTypeReference;

    /**
     * Package-private, so code outside this package gets a builder only through builder().
     */
    HttpPutExecutorBuilder() {
    }

    public HttpPutExecutorBuilder<T> client(OkHttpClient client) {
      this.client = client;
      return this;
    }

    public HttpPutExecutorBuilder<T> command(String command) {
      this.command = command;
      return this;
    }

    public HttpPutExecutorBuilder<T> endpointProvider(ServiceEndpointProvider endpointProvider) {
      this.endpointProvider = endpointProvider;
      return this;
    }

    public HttpPutExecutorBuilder<T> url(String url) {
      this.url = url;
      return this;
    }

    public HttpPutExecutorBuilder<T> header(HeaderPair header) {
      if (this.headers == null) this.headers = new ArrayList<HeaderPair>();
      this.headers.add(header);
      return this;
    }

    /**
     * Appends every element after those already present; a null collection throws
     * NullPointerException from ArrayList.addAll.
     */
    public HttpPutExecutorBuilder<T> headers(Collection<? extends HeaderPair> headers) {
      if (this.headers == null) this.headers = new ArrayList<HeaderPair>();
      this.headers.addAll(headers);
      return this;
    }

    /**
     * Keeps the list object and only empties it, so later header calls reuse it.
     */
    public HttpPutExecutorBuilder<T> clearHeaders() {
      if (this.headers != null) this.headers.clear();
      return this;
    }

    public HttpPutExecutorBuilder<T> httpData(HttpData httpData) {
      this.httpData = httpData;
      return this;
    }

    public HttpPutExecutorBuilder<T> mapper(ObjectMapper mapper) {
      this.mapper = mapper;
      return this;
    }

    public HttpPutExecutorBuilder<T> responseType(Class<T> responseType) {
      this.responseType = responseType;
      return this;
    }

    public HttpPutExecutorBuilder<T> secure(boolean secure) {
      this.secure = secure;
      return this;
    }

    public HttpPutExecutorBuilder<T> exceptionConsumer(Consumer<Exception, T> exceptionConsumer) {
      this.exceptionConsumer = exceptionConsumer;
      return this;
    }

    public HttpPutExecutorBuilder<T> nonSuccessResponseConsumer(Consumer<ExtractedResponse, T> nonSuccessResponseConsumer) {
      this.nonSuccessResponseConsumer = nonSuccessResponseConsumer;
      return this;
    }

    public HttpPutExecutorBuilder<T> responseTypeReference(TypeReference<T> responseTypeReference) {
      this.responseTypeReference = responseTypeReference;
      return this;
    }

    /**
     * Copies the headers at build time, so one builder can produce several independent executors;
     * secure defaults to false.
     */
    public HttpPutExecutor<T> build() {
      java.util.List<HeaderPair> headers;
      // A size of 0 maps to the shared empty list and 1 to a singleton, while 2 or more take the
      // default branch.
      switch (this.headers == null ? 0 : this.headers.size()) {
        case 0:
          headers = java.util.Collections.emptyList();
          break;
        case 1:
          headers = java.util.Collections.singletonList(this.headers.get(0));
          break;
        default:
          // Wraps a fresh copy, so later builder changes do not leak into the executor and the
          // executor cannot change the list.
          headers = java.util.Collections.unmodifiableList(new java.util.ArrayList<HeaderPair>(this.headers));
      }

      return new HttpPutExecutor<T>(client, command, endpointProvider, url, headers, httpData, mapper, responseType, secure, exceptionConsumer, nonSuccessResponseConsumer, responseTypeReference);
    }

    /**
     * Prints all fields through their own toString, including the values of headers and httpData.
     */
    public String toString() {
      return "HttpPutExecutor.HttpPutExecutorBuilder(client=" + this.client + ", command=" + this.command + ", endpointProvider=" + this.endpointProvider + ", url=" + this.url + ", headers=" + this.headers + ", httpData=" + this.httpData + ", mapper=" + this.mapper + ", responseType=" + this.responseType + ", secure=" + this.secure + ", exceptionConsumer=" + this.exceptionConsumer + ", nonSuccessResponseConsumer=" + this.nonSuccessResponseConsumer + ", responseTypeReference=" + this.responseTypeReference + ")";
    }
  }
}
