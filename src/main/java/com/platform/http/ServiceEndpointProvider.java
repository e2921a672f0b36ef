package com.platform.http;

import java.util.Optional;

/**
 * Abstraction to provide an endpoint for a service
 */
public interface ServiceEndpointProvider {
    /**
     * Get an endpoint for the service
     *
     * @return an endpoint of the service, if one is available
     */
    Optional<Endpoint> endpoint();
}
