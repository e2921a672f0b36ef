package com.platform.http;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The host and port of one service instance
 */
@Data
@AllArgsConstructor
public class Endpoint {
    private String host;
    private int port;
}
