package com.seldetra.fusion.rest;

import com.lorrevex.cloudjdbc.util.ReadFusionEndpoints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The REST resources of a {@link Pillar}, as Oracle's published endpoint documentation lists them.
 *
 * <p>The documentation page is read by {@link ReadFusionEndpoints}, the reader the 6.x driver uses; this turns its tasks and endpoints into
 * {@link RestResource}s and {@link RestOperation}s.</p>
 *
 * <p>{@code -Dfdbc.services.disabled=true} turns the services schemas off, so nothing is read.</p>
 */
public final class EndpointCatalog {

    /** The setting that turns the services schemas off. */
    public static final String PROP_DISABLED = "fdbc.services.disabled";

    /** The version segment the documentation writes in place of a release. */
    private static final String DOCUMENTED_VERSION = "/resources/version/";

    /** The version segment a pod answers for its current release. */
    private static final String LATEST_VERSION = "/resources/latest/";

    private EndpointCatalog() {
    }

    public static boolean isDisabled() {
        return Boolean.getBoolean(PROP_DISABLED);
    }

    /**
     * Reads the documentation of one pillar.
     *
     * @throws IOException the documentation could not be fetched
     */
    public static List<RestResource> read(Pillar pillar) throws IOException {
        List<ReadFusionEndpoints.RestTask> tasks;
        try {
            tasks = new ArrayList<>(new ReadFusionEndpoints().go(pillar.schema()).values());
        }catch(RuntimeException e) {
            /* The reader wraps its I/O failures. */
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new IOException(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
        }

        List<RestResource> resources = new ArrayList<>(tasks.size());
        for (ReadFusionEndpoints.RestTask task : tasks) {
            RestResource resource = new RestResource(task.name, task.description);
            for (ReadFusionEndpoints.RestEndpoint endpoint : task.endpointList)
                resource.add(new RestOperation(endpoint.method, path(endpoint.path)));
            resources.add(resource);
        }
        return resources;
    }

    /**
     * The documented path as the pod is called with it: absolute, and with the documentation's {@code version} segment read as {@code latest}.
     */
    static String path(String documented) {
        String path = documented.startsWith("/") ? documented : "/" + documented;
        return path.replace(DOCUMENTED_VERSION, LATEST_VERSION);
    }
}
