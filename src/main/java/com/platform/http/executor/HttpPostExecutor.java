/*
 * Builds OkHttp POST requests on top of BaseHttpExecutor, and insists that httpData is present.
 * Configuration flows through the nested builder. Its build() copies the header list into an
 * immutable form and hands every setting to the constructor, which forwards them unchanged to the
 * superclass. Inherited checks in preconditions() come before the body check here.
 * getRequest(HttpUrl) then attaches the serialized body and the headers to a POST Request.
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
 * Rest /http Post Executor
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class HttpPostExecutor<T> extends BaseHttpExecutor<T> {

  private static final Logger log = LoggerFactory.getLogger(HttpPostExecutor.class);

  /**
   * Inherited validation runs before the body check, so a superclass failure takes precedence;
   * httpData is then passed to HttpUtils.checkNull with a POST-specific message.
   */
  @Override
  public void preconditions() {
    super.preconditions();
    HttpUtils.checkNull(httpData, "postData cant be null");
  }

  /**
   * Adds nothing to the superclass constructor, so any validation or defaulting of these arguments
   * happens there or in preconditions().
   */
  public HttpPostExecutor(OkHttpClient client, String command, ServiceEndpointProvider endpointProvider, String url, List<HeaderPair> headers, HttpData httpData, ObjectMapper mapper, Class<T> responseType, boolean secure, Consumer<Exception, T> exceptionConsumer, Consumer<ExtractedResponse, T> nonSuccessResponseConsumer, TypeReference<T> responseTypeReference) {
    super(client, command, endpointProvider, url, headers, httpData, mapper, responseType, secure, exceptionConsumer, nonSuccessResponseConsumer, responseTypeReference);
  }

  /**
   * Uses getRequestBody() for the POST payload and lets its JsonProcessingException escape
   * unchanged. Request.Builder.header replaces rather than appends, so when two headers share a
   * name the one later in the list wins: [X-Id: 1, X-Id: 2] sends X-Id: 2.
   */
  @Override
  public Request getRequest(HttpUrl httpUrl) throws JsonProcessingException {
    final Request.Builder requestBuilder = new Request.Builder().url(httpUrl).post(getRequestBody());
    // Lists made by build() are never null; only a direct constructor call with null headers skips
    // this loop.
    if (headers != null) {
      headers.forEach(h -> requestBuilder.header(h.getName(), h.getValue()));
    }
    return requestBuilder.build();
  }

  public static <T> HttpPostExecutorBuilder<T> builder() {
    return new HttpPostExecutorBuilder<T>();
  }

  /**
   * Setters only store values, with no checks or synchronization; a missing field surfaces later,
   * in preconditions() or when the request is built.
   */
  public static class HttpPostExecutorBuilder<T> {
    private OkHttpClient client;
    private String command;
    private ServiceEndpointProvider endpointProvider;
    private String url;
    /**
     * Created lazily on the first header or headers call, so an unused header list costs nothing
     * and build() maps null to an empty list.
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
     * Package-private, so code outside this package can obtain a builder only through builder().
     */
    HttpPostExecutorBuilder() {
    }

    public HttpPostExecutorBuilder<T> client(OkHttpClient client) {
      this.client = client;
      return this;
    }

    public HttpPostExecutorBuilder<T> command(String command) {
      this.command = command;
      return this;
    }

    public HttpPostExecutorBuilder<T> endpointProvider(ServiceEndpointProvider endpointProvider) {
      this.endpointProvider = endpointProvider;
      return this;
    }

    public HttpPostExecutorBuilder<T> url(String url) {
      this.url = url;
      return this;
    }

    /**
     * Appends rather than replacing, so repeated calls build the list in call order.
     */
    public HttpPostExecutorBuilder<T> header(HeaderPair header) {
      if (this.headers == null) this.headers = new ArrayList<HeaderPair>();
      this.headers.add(header);
      return this;
    }

    /**
     * Adds each element after the existing ones; passing null throws NullPointerException from
     * ArrayList.addAll.
     */
    public HttpPostExecutorBuilder<T> headers(Collection<? extends HeaderPair> headers) {
      if (this.headers == null) this.headers = new ArrayList<HeaderPair>();
      this.headers.addAll(headers);
      return this;
    }

    /**
     * Leaves the list allocated but empty, so the builder can start a fresh header set without
     * losing the instance.
     */
    public HttpPostExecutorBuilder<T> clearHeaders() {
      if (this.headers != null) this.headers.clear();
      return this;
    }

    public HttpPostExecutorBuilder<T> httpData(HttpData httpData) {
      this.httpData = httpData;
      return this;
    }

    public HttpPostExecutorBuilder<T> mapper(ObjectMapper mapper) {
      this.mapper = mapper;
      return this;
    }

    public HttpPostExecutorBuilder<T> responseType(Class<T> responseType) {
      this.responseType = responseType;
      return this;
    }

    public HttpPostExecutorBuilder<T> secure(boolean secure) {
      this.secure = secure;
      return this;
    }

    public HttpPostExecutorBuilder<T> exceptionConsumer(Consumer<Exception, T> exceptionConsumer) {
      this.exceptionConsumer = exceptionConsumer;
      return this;
    }

    public HttpPostExecutorBuilder<T> nonSuccessResponseConsumer(Consumer<ExtractedResponse, T> nonSuccessResponseConsumer) {
      this.nonSuccessResponseConsumer = nonSuccessResponseConsumer;
      return this;
    }

    public HttpPostExecutorBuilder<T> responseTypeReference(TypeReference<T> responseTypeReference) {
      this.responseTypeReference = responseTypeReference;
      return this;
    }

    /**
     * Passes a snapshot of the headers, so the built executor stays unaffected by further header,
     * headers or clearHeaders calls on this builder; secure stays false unless set.
     */
    public HttpPostExecutor<T> build() {
      java.util.List<HeaderPair> headers;
      // Sizes 0 and 1 use the compact empty and singleton lists; larger sizes, such as 4, get an
      // unmodifiable copy of the builder's list.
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

      return new HttpPostExecutor<T>(client, command, endpointProvider, url, headers, httpData, mapper, responseType, secure, exceptionConsumer, nonSuccessResponseConsumer, responseTypeReference);
    }

    /**
     * Prints every field through its own toString, including the values of headers and httpData.
     */
    public String toString() {
      return "HttpPostExecutor.HttpPostExecutorBuilder(client=" + this.client + ", command=" + this.command + ", endpointProvider=" + this.endpointProvider + ", url=" + this.url + ", headers=" + this.headers + ", httpData=" + this.httpData + ", mapper=" + this.mapper + ", responseType=" + this.responseType + ", secure=" + this.secure + ", exceptionConsumer=" + this.exceptionConsumer + ", nonSuccessResponseConsumer=" + this.nonSuccessResponseConsumer + ", responseTypeReference=" + this.responseTypeReference + ")";
    }
  }
}
