package com.seldetra.fusion.rest;

/**
 * One of the Oracle Fusion application pillars whose REST resources are offered as a schema.
 *
 * <p>Each schema is named {@code SERVICES_<pillar>}; its tables are the resources Oracle publishes for that pillar.</p>
 */
public enum Pillar {
    FSCM,
    HCM,
    SCM,
    CRM,
    P2P,
    PPM;

    /** The schema SQL names the pillar by, e.g. {@code SERVICES_FSCM}. */
    public String schema() {
        return "SERVICES_" + name();
    }

    /** @return the pillar a schema name stands for, ignoring case, or null when it is not one. */
    public static Pillar forSchema(String schema) {
        if(schema == null)
            return null;

        for (Pillar p : values()) {
            if(p.schema().equalsIgnoreCase(schema.trim()))
                return p;
        }
        return null;
    }
}
