/*
 * Carries the status code, message, headers, body bytes, protocol, handshake and send and receive
 * times of an answer to the non-success consumer.
 */
package com.platform.http.executor;

import lombok.Builder;
import lombok.Data;

import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.Protocol;

/**
 * A non success response, with its body already read
 */
@Data
@Builder
public class ExtractedResponse {
    private byte[] body;
    private int code;
    private Headers headers;
    private String message;
    private Protocol protocol;
    private Handshake handshake;
    private long receivedResponseAtMillis;
    private long sentRequestAtMillis;
}
