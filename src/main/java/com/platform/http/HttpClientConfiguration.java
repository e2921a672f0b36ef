/*
 * Holds HTTP client settings as a Lombok data class with a builder, getters, setters, equality and
 * toString. Builder.Default makes the builder start from the values shown, and the Min and Max
 * bounds only take effect when a javax.validation validator checks an instance.
 */
package com.platform.http;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class HttpClientConfiguration {
    private boolean usingZookeeper;
    private String host;
    private int port;
    private String serviceName;
    private String environment;
    private boolean secure;

    @Min(10)
    @Max(1024)
    @Builder.Default
    private int connections = 10;

    @Max(86400)
    @Builder.Default
    private int idleTimeOutSeconds = 30;

    @Max(86400000)
    @Builder.Default
    private int connectTimeoutMs = 10 * 1000;

    @Max(86400000)
    @Builder.Default
    private int opTimeoutMs = 10 * 1000;

    @Min(0)
    @Builder.Default
    private int asyncWorkers = 10000;

    private String username;
    /**
     * Left out of the generated toString, so printing or logging this object never shows the
     * password.
     */
    @ToString.Exclude
    private String password;
}
