/*
 * A name and value that the executors send as one request header.
 */
package com.platform.http.executor;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One request header
 */
@Data
@AllArgsConstructor
public class HeaderPair {
    private String name;
    private String value;
}
