/*
 * Builds OkHttp PATCH requests on top of BaseHttpExecutor, adding only the method choice and a
 * check that a body is present. A caller fills the nested builder through fluent setters. build()
 * then freezes the collected headers into an immutable list and passes every other value unchanged
 * through the constructor to the superclass. preconditions() runs the inherited checks and then
 * checks httpData. getRequest(HttpUrl) combines the body from getRequestBody() with the stored
 * headers into one Request.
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
 * Equality and toString come entirely from the superclass, because the only field declared here is
 * static and Lombok skips static fields.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class HttpPatchExecutor<T> extends BaseHttpExecutor<T> {

  private static final Logger log = LoggerFactory.getLogger(HttpPatchExecutor.class);

  /**
   * The superclass checks run first, so their failures come before this one; a PATCH also needs a
   * body, so httpData goes to HttpUtils.checkNull with a PATCH-specific message.
   */
  @Override
  public void preconditions() {
    super.preconditions();
    HttpUtils.checkNull(httpData, "patchData cant be null");
  }

  public HttpPatchExecutor(OkHttpClient client, String command, ServiceEndpointProvider endpointProvider, String url, List<HeaderPair> headers, HttpData httpData, ObjectMapper mapper, Class<T> responseType, boolean secure, Consumer<Exception, T> exceptionConsumer, Consumer<ExtractedResponse, T> nonSuccessResponseConsumer, TypeReference<T> responseTypeReference) {
    super(client, command, endpointProvider, url, headers, httpData, mapper, responseType, secure, exceptionConsumer, nonSuccessResponseConsumer, responseTypeReference);
  }

  /**
   * Sets the URL and the PATCH method, and any JsonProcessingException from building the body
   * propagates to the caller. Headers are then applied in list order through
   * Request.Builder.header, which replaces an earlier value of the same name. For example,
   * [Accept: a, Accept: b] yields a request carrying only Accept: b.
   */
  @Override
  public Request getRequest(HttpUrl httpUrl) throws JsonProcessingException {
    final Request.Builder requestBuilder = new Request.Builder().url(httpUrl).patch(getRequestBody());
    // Executors made by build() always get a non-null list, so this guard matters only when the
    // public constructor is called directly with null.
    if (headers != null) {
      headers.forEach(h -> requestBuilder.header(h.getName(), h.getValue()));
    }
    return requestBuilder.build();
  }

  public static <T> HttpPatchExecutorBuilder<T> builder() {
    return new HttpPatchExecutorBuilder<T>();
  }

  /**
   * Holds mutable state with no synchronization; setters overwrite earlier values, headers
   * accumulate, and nothing is validated before the executor's preconditions.
   */
  public static class HttpPatchExecutorBuilder<T> {
    private OkHttpClient client;
    private String command;
    private ServiceEndpointProvider endpointProvider;
    private String url;
    /**
     * Stays null until the first header call, so build() treats a null list and an empty one
     * alike.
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
     * Package-private, so code outside this package can get a builder only through builder().
     */
    HttpPatchExecutorBuilder() {
    }

    public HttpPatchExecutorBuilder<T> client(OkHttpClient client) {
      this.client = client;
      return this;
    }

    public HttpPatchExecutorBuilder<T> command(String command) {
      this.command = command;
      return this;
    }

    public HttpPatchExecutorBuilder<T> endpointProvider(ServiceEndpointProvider endpointProvider) {
      this.endpointProvider = endpointProvider;
      return this;
    }

    public HttpPatchExecutorBuilder<T> url(String url) {
      this.url = url;
      return this;
    }

    public HttpPatchExecutorBuilder<T> header(HeaderPair header) {
      if (this.headers == null) this.headers = new ArrayList<HeaderPair>();
      this.headers.add(header);
      return this;
    }

    /**
     * Appends in the collection's iteration order after any headers already added; a null argument
     * makes ArrayList.addAll throw NullPointerException.
     */
    public HttpPatchExecutorBuilder<T> headers(Collection<? extends HeaderPair> headers) {
      if (this.headers == null) this.headers = new ArrayList<HeaderPair>();
      this.headers.addAll(headers);
      return this;
    }

    /**
     * Empties the list but keeps it, so later header calls append to the same instance.
     */
    public HttpPatchExecutorBuilder<T> clearHeaders() {
      if (this.headers != null) this.headers.clear();
      return this;
    }

    public HttpPatchExecutorBuilder<T> httpData(HttpData httpData) {
      this.httpData = httpData;
      return this;
    }

    public HttpPatchExecutorBuilder<T> mapper(ObjectMapper mapper) {
      this.mapper = mapper;
      return this;
    }

    public HttpPatchExecutorBuilder<T> responseType(Class<T> responseType) {
      this.responseType = responseType;
      return this;
    }

    public HttpPatchExecutorBuilder<T> secure(boolean secure) {
      this.secure = secure;
      return this;
    }

    public HttpPatchExecutorBuilder<T> exceptionConsumer(Consumer<Exception, T> exceptionConsumer) {
      this.exceptionConsumer = exceptionConsumer;
      return this;
    }

    public HttpPatchExecutorBuilder<T> nonSuccessResponseConsumer(Consumer<ExtractedResponse, T> nonSuccessResponseConsumer) {
      this.nonSuccessResponseConsumer = nonSuccessResponseConsumer;
      return this;
    }

    public HttpPatchExecutorBuilder<T> responseTypeReference(TypeReference<T> responseTypeReference) {
      this.responseTypeReference = responseTypeReference;
      return this;
    }

    /**
     * Snapshots the headers, so later builder changes never reach a built executor and one builder
     * can yield several executors; secure is false unless set.
     */
    public HttpPatchExecutor<T> build() {
      java.util.List<HeaderPair> headers;
      // Picks an immutable list by size: zero gives the shared empty list, one gives a singleton,
      // and three gives an unmodifiable copy of all three.
      switch (this.headers == null ? 0 : this.headers.size()) {
        case 0:
          headers = java.util.Collections.emptyList();
          break;
        case 1:
          headers = java.util.Collections.singletonList(this.headers.get(0));
          break;
        default:
          headers = java.util.Collections.unmodifiableList(new java.util.ArrayList<HeaderPair>(this.headers));
      }

      return new HttpPatchExecutor<T>(client, command, endpointProvider, url, headers, httpData, mapper, responseType, secure, exceptionConsumer, nonSuccessResponseConsumer, responseTypeReference);
    }

    public String toString() {
      return "HttpPatchExecutor.HttpPatchExecutorBuilder(client=" + this.client + ", command=" + this.command + ", endpointProvider=" + this.endpointProvider + ", url=" + this.url + ", headers=" + this.headers + ", httpData=" + this.httpData + ", mapper=" + this.mapper + ", responseType=" + this.responseType + ", secure=" + this.secure + ", exceptionConsumer=" + this.exceptionConsumer + ", nonSuccessResponseConsumer=" + this.nonSuccessResponseConsumer + ", responseTypeReference=" + this.responseTypeReference + ")";
    }
  }
}
