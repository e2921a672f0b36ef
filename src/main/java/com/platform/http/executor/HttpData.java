package com.platform.http.executor;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The body of a request. Serialized data is a String or byte[] sent as is; any other data is
 * written as JSON by the executor's mapper.
 */
@Data
@AllArgsConstructor
public class HttpData {
    private Object data;
    private String mediaType;
    private boolean serialized;
}
