package com.platform.http.executor;

/**
 * Consumer interface to allow custom response
 * @param <T> the input type
 * @param <R> the result type
 */
public interface Consumer<T, R> {

    /**
     * Consume method to handle custom response based on an input
     * @param input the input to handle
     * @return the custom response
     */
    R consume(T input) throws Exception;
}
