/*
 * Runs a single HTTP call and turns its reply into a value of type T, leaving only request
 * construction to subclasses. execute checks required fields, resolves a plain or secure HttpUrl
 * from endpointProvider and url, and asks getRequest for the Request (subclasses can encode
 * httpData with getRequestBody). It then sends the request synchronously on client and decodes the
 * body. A non-success status goes to nonSuccessResponseConsumer or becomes an exception; any
 * exception inside the call goes to exceptionConsumer or is logged and rethrown. equals, hashCode
 * and toString compare and print every instance field.
 */
package com.platform.http.executor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.platform.http.OkHttpUtils;
import com.platform.http.ServiceEndpointProvider;

import java.nio.charset.Charset;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only getRequest; sending, status handling, decoding and fallback routing are
 * shared here.
 */
public abstract class BaseHttpExecutor<T> implements HttpExecutor<T> {

    private static final Logger log = LoggerFactory.getLogger(BaseHttpExecutor.class);

    /**
     * OkHttpClient connection provider
     */
    OkHttpClient client;

    /**
     * the command identifier
     */
    String command;

    /**
     * ServiceEndpointProvider instance this executor will use to get the endpoint
     */
    ServiceEndpointProvider endpointProvider;

    /**
     * The Url relative to the service
     */
    String url = null;

    /**
     * Extra headers to add to the request
     */
    List<HeaderPair> headers = null;

    /**
     * Http data which is the body of the request
     */
    HttpData httpData;

    /**
     * The mapper to use for serialization and deserialization
     */
    ObjectMapper mapper;

    /**
     * The class to use for response object for deserialization
     */
    Class<T> responseType;

    /**
     * The TypeReference to use for response object for deserialization
     */
    TypeReference<T> responseTypeReference;

    /**
     * A boolean flag to indicate whether the url call will be secure or not
     */
    boolean secure;

    /**
     * Exception consumer allows the caller to handle a thrown exception in a custom fallback way
     */
    Consumer<Exception, T> exceptionConsumer;

    /**
     * Non success response consumer allows the caller to handle a non success response
     * in a custom fallback way
     */
    Consumer<ExtractedResponse, T> nonSuccessResponseConsumer;

    /**
     * Stores the arguments as given with no checks; null values are only caught when execute runs
     * preconditions, so missing pieces can still be filled in through the setters beforehand.
     */
    BaseHttpExecutor(OkHttpClient client, String command, ServiceEndpointProvider endpointProvider, String url,
                     List<HeaderPair> headers, HttpData httpData, ObjectMapper mapper,
                     Class<T> responseType, boolean secure, Consumer<Exception, T> exceptionConsumer,
                     Consumer<ExtractedResponse, T> nonSuccessResponseConsumer,
                     TypeReference<T> responseTypeReference
    ) {
        this.client = client;
        this.command = command;
        this.endpointProvider = endpointProvider;
        this.url = url;
        this.headers = headers;
        this.httpData = httpData;
        this.mapper = mapper;
        this.responseType = responseType;
        this.secure = secure;
        this.exceptionConsumer = exceptionConsumer;
        this.nonSuccessResponseConsumer = nonSuccessResponseConsumer;
        this.responseTypeReference = responseTypeReference;
    }


    /**
     * Builds the body from httpData: pre-serialized String or byte[] data is sent as is, and
     * anything else is written to bytes by mapper, with the media type string taken from httpData
     * in both cases. httpData must be set, because it is dereferenced without a null check and
     * preconditions does not check it.
     */
    RequestBody getRequestBody() throws JsonProcessingException {
        RequestBody body;
        if (httpData.isSerialized()) {
            if (httpData.getData() instanceof String) {
                // OkHttp encodes the String using the charset named in the media type, or UTF-8
                // when none is given.
                body = RequestBody.create(MediaType.parse(httpData.getMediaType()), (String) httpData.getData());
            } else if (httpData.getData() instanceof byte[]) {
                body = RequestBody.create(MediaType.parse(httpData.getMediaType()), (byte[]) httpData.getData());
            } else {
                // Reached when serialized is true but the data is neither String nor byte[], null
                // included, since instanceof is false for null.
                throw new IllegalArgumentException("Illegal serialized flag");
            }

        } else {
            // Unserialized data, for example a map or a bean, is converted to bytes here; a
            // JsonProcessingException from the mapper propagates, and inside execute it lands in
            // the catch block.
            body = RequestBody.create(MediaType.parse(httpData.getMediaType()), mapper.writeValueAsBytes(httpData.getData()));
        }
        return body;
    }

    /**
     * Builds the full Request for the resolved URL, choosing the method and headers, and may call
     * getRequestBody when the method needs a body.
     */
    public abstract Request getRequest(HttpUrl httpUrl) throws JsonProcessingException;


    @Override
    public T execute()  throws Exception
    {
        // Runs before the try block, so a missing field fails immediately and is never handed to
        // exceptionConsumer.
        preconditions();

        // Declared outside the try so the catch block can include the request in its log message;
        // it stays null if URL resolution or getRequest fails.
        Request request = null;
        try {
            // secure chooses which HttpUtils builder turns endpointProvider and url into the
            // absolute HttpUrl.
            HttpUrl httpUrl = secure ? HttpUtils.getSecureHttpUrl(endpointProvider, url) :
                    HttpUtils.getHttpUrl(endpointProvider, url);


            request = getRequest(httpUrl);
            log.info("Service {} request: {}", command, request);

            // Synchronous call: the thread blocks until the response arrives or the client's
            // timeouts end it with an exception, which lands in the catch block.
            Response response = client.newCall(request).execute();
            // The body is read into a byte array before the status check, so the same bytes serve
            // the failure log, the non-success consumer and decoding.
            byte[] responseBody = OkHttpUtils.body(response);
            // OkHttp counts codes 200 to 299 as successful; a 404 or a 500, for example, takes
            // this branch.
            if (!response.isSuccessful()) {
                if (nonSuccessResponseConsumer != null) {
                    // The consumer receives the status, headers and raw body, and its return value
                    // becomes the result; if it throws, the catch below passes that exception to
                    // exceptionConsumer.
                    return nonSuccessResponseConsumer.consume(extract(response, responseBody));
                } else {
                    log.error(String.format("Service %s call failed statusCode:%d request:%s response:%s", 
                                            command, response.code(), request, new String(responseBody)));
                    // This exception is caught by the catch block below, so with an
                    // exceptionConsumer set it becomes that consumer's input; without one it is
                    // logged a second time there and rethrown.
                    throw new Exception("Service " + command + " call failure: " + response.code());
                }
            }
            // A TypeReference takes precedence over responseType, which allows generic targets
            // such as List<Foo> that a Class cannot express.
            if (responseTypeReference != null) {
                return mapper.readValue(responseBody, responseTypeReference);
            }
            // byte[] and String targets skip the mapper; the casts hold because responseType
            // equals the class being returned.
            if (byte[].class.equals(responseType)) {
                return (T) responseBody;
            }
            if (String.class.equals(responseType)) {
                // Decodes with the JVM default charset; the charset declared in the response's
                // Content-Type is not consulted.
                return (T) new String(responseBody, Charset.defaultCharset());
            }
            // Any other type is bound by the mapper; malformed or mismatched content throws and
            // goes to the catch block.
            return mapper.readValue(responseBody, responseType);

        }
         catch (Exception e) {
            if (this.exceptionConsumer != null) {
                // The consumer's return value replaces the result, so it can supply a fallback; an
                // exception it throws propagates out of execute.
                return this.exceptionConsumer.consume(e);
            } else {
                log.error(String.format("Error executing %s request:%s error:%s",
                        command, request, e.getMessage()), e);
                // Rethrows the same exception object, keeping its type, after it has been logged
                // with the stack trace.
                throw e;
            }
        }
    }

    @Override
    public String getCommand() {
        return command;
    }

    /**
     * Checks the fields execute always needs; command, headers and httpData are left unchecked.
     */
    public void preconditions() {
        HttpUtils.checkNull(client, "client cant be null");
        HttpUtils.checkNull(endpointProvider, "endpointProvider cant be null");
        HttpUtils.checkNull(url, "url cant be null");
        HttpUtils.checkNull(mapper, "object mapper cant be null");
        HttpUtils.checkNull(responseType, responseTypeReference, "both responseType and responseTypeReference cant be null");
    }

    /**
     * Copies status, message, headers, protocol, TLS handshake and the send and receive timestamps
     * along with the already read body, so the consumer works from a snapshot rather than the live
     * Response. handshake is null for plain HTTP connections.
     */
    private ExtractedResponse extract(Response response, byte[] responseBody) {
        return ExtractedResponse.builder()
                .body(responseBody)
                .code(response.code())
                .headers(response.headers())
                .message(response.message())
                .protocol(response.protocol())
                .handshake(response.handshake())
                .receivedResponseAtMillis(response.receivedResponseAtMillis())
                .sentRequestAtMillis(response.sentRequestAtMillis())
                .build();
    }

    public OkHttpClient getClient() {
        return client;
    }

    public ServiceEndpointProvider getEndpointProvider() {
        return endpointProvider;
    }

    public String getUrl() {
        return url;
    }

    public List<HeaderPair> getHeaders() {
        return headers;
    }

    public HttpData getHttpData() {
        return httpData;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public Class<T> getResponseType() {
        return responseType;
    }

    public TypeReference<T> getResponseTypeReference() {
        return responseTypeReference;
    }

    public boolean isSecure() {
        return secure;
    }

    @Override
    public Consumer<Exception, T> getExceptionConsumer() {
        return exceptionConsumer;
    }

    public Consumer<ExtractedResponse, T> getNonSuccessResponseConsumer() {
        return nonSuccessResponseConsumer;
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setEndpointProvider(ServiceEndpointProvider endpointProvider) {
        this.endpointProvider = endpointProvider;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHeaders(List<HeaderPair> headers) {
        this.headers = headers;
    }

    public void setHttpData(HttpData httpData) {
        this.httpData = httpData;
    }

    public void setMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public void setResponseType(Class<T> responseType) {
        this.responseType = responseType;
    }

    public void setResponseTypeReference(TypeReference<T> responseTypeReference) {
        this.responseTypeReference = responseTypeReference;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setExceptionConsumer(Consumer<Exception, T> exceptionConsumer) {
        this.exceptionConsumer = exceptionConsumer;
    }

    public void setNonSuccessResponseConsumer(Consumer<ExtractedResponse, T> nonSuccessResponseConsumer) {
        this.nonSuccessResponseConsumer = nonSuccessResponseConsumer;
    }

    /**
     * Checks type compatibility through canEqual first, then compares every field in declaration
     * order. mapper, client and the consumers are compared with their own equals, which is
     * identity unless those classes override it.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof BaseHttpExecutor)) return false;
        final BaseHttpExecutor<?> other = (BaseHttpExecutor<?>) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass overrides
        // canEqual to reject base instances.
        if (!other.canEqual(this)) return false;
        final Object this$client = this.getClient();
        final Object other$client = other.getClient();
        if (this$client == null ? other$client != null : !this$client.equals(other$client)) return false;
        final Object this$command = this.getCommand();
        final Object other$command = other.getCommand();
        if (this$command == null ? other$command != null : !this$command.equals(other$command)) return false;
        final Object this$endpointProvider = this.getEndpointProvider();
        final Object other$endpointProvider = other.getEndpointProvider();
        if (this$endpointProvider == null ? other$endpointProvider != null : !this$endpointProvider.equals(other$endpointProvider))
            return false;
        final Object this$url = this.getUrl();
        final Object other$url = other.getUrl();
        if (this$url == null ? other$url != null : !this$url.equals(other$url)) return false;
        final Object this$headers = this.getHeaders();
        final Object other$headers = other.getHeaders();
        if (this$headers == null ? other$headers != null : !this$headers.equals(other$headers)) return false;
        final Object this$httpData = this.getHttpData();
        final Object other$httpData = other.getHttpData();
        if (this$httpData == null ? other$httpData != null : !this$httpData.equals(other$httpData)) return false;
        final Object this$mapper = this.getMapper();
        final Object other$mapper = other.getMapper();
        if (this$mapper == null ? other$mapper != null : !this$mapper.equals(other$mapper)) return false;
        final Object this$responseType = this.getResponseType();
        final Object other$responseType = other.getResponseType();
        if (this$responseType == null ? other$responseType != null : !this$responseType.equals(other$responseType))
            return false;
        final Object this$responseTypeReference = this.getResponseTypeReference();
        final Object other$responseTypeReference = other.getResponseTypeReference();
        if (this$responseTypeReference == null ? other$responseTypeReference != null : !this$responseTypeReference.equals(other$responseTypeReference))
            return false;
        if (this.isSecure() != other.isSecure()) return false;
        final Object this$exceptionConsumer = this.getExceptionConsumer();
        final Object other$exceptionConsumer = other.getExceptionConsumer();
        if (this$exceptionConsumer == null ? other$exceptionConsumer != null : !this$exceptionConsumer.equals(other$exceptionConsumer))
            return false;
        final Object this$nonSuccessResponseConsumer = this.getNonSuccessResponseConsumer();
        final Object other$nonSuccessResponseConsumer = other.getNonSuccessResponseConsumer();
        if (this$nonSuccessResponseConsumer == null ? other$nonSuccessResponseConsumer != null : !this$nonSuccessResponseConsumer.equals(other$nonSuccessResponseConsumer))
            return false;
        return true;
    }

    /**
     * A subclass that adds fields can override this to accept only its own type, so it never
     * compares equal to a plain base instance.
     */
    protected boolean canEqual(Object other) {
        return other instanceof BaseHttpExecutor;
    }

    @Override
    public int hashCode() {
        // Combines fields as result = result * 59 + fieldHash, with 43 for null and 79 or 97 for
        // secure; for example, a null client gives 1 * 59 + 43 = 102 after the first step. This
        // must stay consistent with equals, which compares the same fields.
        final int PRIME = 59;
        int result = 1;
        final Object $client = this.getClient();
        result = result * PRIME + ($client == null ? 43 : $client.hashCode());
        final Object $command = this.getCommand();
        result = result * PRIME + ($command == null ? 43 : $command.hashCode());
        final Object $endpointProvider = this.getEndpointProvider();
        result = result * PRIME + ($endpointProvider == null ? 43 : $endpointProvider.hashCode());
        final Object $url = this.getUrl();
        result = result * PRIME + ($url == null ? 43 : $url.hashCode());
        final Object $headers = this.getHeaders();
        result = result * PRIME + ($headers == null ? 43 : $headers.hashCode());
        final Object $httpData = this.getHttpData();
        result = result * PRIME + ($httpData == null ? 43 : $httpData.hashCode());
        final Object $mapper = this.getMapper();
        result = result * PRIME + ($mapper == null ? 43 : $mapper.hashCode());
        final Object $responseType = this.getResponseType();
        result = result * PRIME + ($responseType == null ? 43 : $responseType.hashCode());
        final Object $responseTypeReference = this.getResponseTypeReference();
        result = result * PRIME + ($responseTypeReference == null ? 43 : $responseTypeReference.hashCode());
        result = result * PRIME + (this.isSecure() ? 79 : 97);
        final Object $exceptionConsumer = this.getExceptionConsumer();
        result = result * PRIME + ($exceptionConsumer == null ? 43 : $exceptionConsumer.hashCode());
        final Object $nonSuccessResponseConsumer = this.getNonSuccessResponseConsumer();
        result = result * PRIME + ($nonSuccessResponseConsumer == null ? 43 : $nonSuccessResponseConsumer.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, headers and httpData included, through their own toString.
        return "BaseHttpExecutor(client=" + this.getClient() + ", command=" + this.getCommand() + ", endpointProvider=" + this.getEndpointProvider() + ", url=" + this.getUrl() + ", headers=" + this.getHeaders() + ", httpData=" + this.getHttpData() + ", mapper=" + this.getMapper() + ", responseType=" + this.getResponseType() + ", responseTypeReference=" + this.getResponseTypeReference() + ", secure=" + this.isSecure() + ", exceptionConsumer=" + this.getExceptionConsumer() + ", nonSuccessResponseConsumer=" + this.getNonSuccessResponseConsumer() + ")";
    }
}
