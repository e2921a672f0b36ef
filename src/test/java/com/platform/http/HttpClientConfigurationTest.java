/*
 * Checks three things about HttpClientConfiguration: a configuration built with only host and port
 * passes bean validation, one out-of-range value is reported against its own property, and
 * toString hides the password.
 */
package com.platform.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.Test;

public class HttpClientConfigurationTest {

    @Test
    public void builderKeepsTheDefaultsThatTheLimitsCheck() {
        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        assertTrue(validator.validate(HttpClientConfiguration.builder().host("h").port(80).build()).isEmpty());

        // Setting connections to 5 yields exactly one violation, on connections, which shows that
        // the builder's other defaults stay within their constraints.
        Set<ConstraintViolation<HttpClientConfiguration>> violations =
                validator.validate(HttpClientConfiguration.builder().host("h").port(80).connections(5).build());
        assertEquals(1, violations.size());
        assertEquals("connections", violations.iterator().next().getPropertyPath().toString());
    }

    @Test
    public void toStringLeavesOutThePassword() {
        assertFalse(HttpClientConfiguration.builder().username("user").password("secret").build()
                .toString().contains("secret"));
    }
}
