package com.platform.http.executor;

/**
 * An HTTP call that can be executed to give a result of type T
 * @param <T> the result type
 */
public interface HttpExecutor<T> {

    T execute() throws Exception;

    String getCommand();

    Consumer<Exception, T> getExceptionConsumer();
}
