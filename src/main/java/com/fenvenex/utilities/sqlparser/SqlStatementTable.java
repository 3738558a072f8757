package com.fenvenex.utilities.sqlparser;

/**
 * A table named in the FROM list of a statement, with its alias if any.
 *
 * A REST resource is named <code>REST_&lt;api&gt;_resources_&lt;version&gt;_&lt;resource&gt;</code>,
 * e.g. REST_fscmRestApi_resources_latest_invoices for fscmRestApi/resources/latest/invoices.
 */
public class SqlStatementTable
{
    String name;
    String alias;

    public SqlStatementTable(String name, String alias)
    {
        this.name = name;
        this.alias = alias;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the resource path of the table (no leading /), or the name itself when it is not a REST_ name
     */
    public String getUri()
    {
        if (!name.startsWith("REST_"))
        {
            return name;
        }
        // at most 4 parts, so that a resource name holding _ (Shipment_c) stays whole
        return String.join("/", name.substring("REST_".length()).split("_", 4));
    }
}
