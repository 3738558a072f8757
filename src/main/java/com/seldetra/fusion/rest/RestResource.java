package com.seldetra.fusion.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One REST resource of a {@link Pillar}, together with every operation it offers.
 *
 * <p>A query is answered from the resource's collection {@code GET}, described on {@link #collectionGet()}; each record it returns is a row.</p>
 *
 * <p>The pillar is not carried here. {@link EndpointCatalog} returns a list of these per {@link Pillar}.</p>
 */
public final class RestResource {
    /** Marks a table name as a resource. */
    public static final String SUFFIX = "#";

    private final String              name;
    private final String              description;
    private final List<RestOperation> operations = new ArrayList<>();

    RestResource(String name, String description) {
        this.name        = name;
        this.description = description;
    }

    /** The resource name as the catalogue gives it, e.g. {@code "Bank and Branch"}. */
    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    /** Every operation the resource offers. */
    public List<RestOperation> operations() {
        // Read-only view. add() is the only way to change the list, and it is package-private.
        return Collections.unmodifiableList(operations);
    }

    void add(RestOperation o) {
        operations.add(o);
    }

    /**
     * The name SQL addresses this resource by: spaces become underscores and the name ends with {@value #SUFFIX}.
     */
    public String tableName() {
        return name.replace(' ', '_') + SUFFIX;
    }

    /**
     * Reverses tableName(): trims, drops one trailing suffix and reads every underscore as a
     * space, so "Bank_and_Branch#" gives "Bank and Branch". A name without the suffix is converted
     * the same way, and null gives null.
     */
    public static String fromTableName(String tableName) {
        if (tableName == null)
            return null;
        String n = tableName.trim();
        if (n.endsWith(SUFFIX))
            n = n.substring(0, n.length() - SUFFIX.length());
        return n.replace('_', ' ');
    }

    /**
     * The operation a query should be answered from, or {@code null} when the resource has no such read.
     *
     * <p>That is the {@code GET} with the shortest path that has no {@code {key}} placeholder in it.</p>
     */
    public RestOperation collectionGet() {
        RestOperation best = null;
        for (RestOperation o : operations) {
            if (!o.isGet())
                continue;
            // Any brace in the path means it addresses one record, not the collection.
            if (o.path().contains("{"))
                continue;
            // Strict less-than, so among GETs of equal path length the one added first wins.
            if (best == null || o.path().length() < best.path().length())
                best = o;
        }
        return best;
    }

    @Override
    public String toString() {
        return tableName() + " (" + operations.size() + " operation(s))";
    }
}
