/*
 * Defines a fixed catalogue of driver errors, each pairing a four-digit number, a five-character
 * SQLState, a one-line summary template, an optional next-step line and a longer explanation. A
 * caller picks a constant. It can attach context through with or said, then finishes with sql or
 * sqlCaused. Those build the text in With.message and wrap it in a java.sql.SQLException that
 * carries the constant's SQLState. The text runs in a fixed order: the code and filled summary,
 * then the action, then the context, then a lookup line built from LOOKUP_HINT and SITE. byCode
 * works the other way: it turns user-typed text into a number and finds the constant through a map
 * that is filled once when the enum class initialises.
 */
package com.seldetra.core.err;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every error this driver reports, in one place.
 *
 * <p>Every reported error carries a stable catalogue number
 * ({@code FDBC-5011}) and a pointer to its explanation at {@link #SITE}.</p>
 *
 * <h2>Writing an error</h2>
 *
 * <pre>{@code
 * throw FdbcError.OUTPUT_TRUNCATED.with(summary).sql(rows, period);
 * }</pre>
 *
 * <p>The {@code .with(...)} step appends whatever context the code had
 * available -- a query, a license tier, something Fusion said -- without
 * that context needing to be understood by the catalogue. The format
 * arguments fill the summary's {@code {0}}/{@code {1}} placeholders.</p>
 *
 * <h2>Catalogue ranges</h2>
 *
 * <pre>
 *   1000-1999  connection and URL problems
 *   2000-2999  licensing
 *   3000-3999  Fusion / BI Publisher
 *   4000-4999  certificate sign-in
 *   5000-5999  runtime -- results, queries, protocol
 *   6000-6999  REST and the query console
 *   7000-7999  the worksheet and support
 *   8000-8999  unsupported JDBC operations
 *   9000-9999  command line
 * </pre>
 */
public enum FdbcError {

    // =====================================================================
    //  1000s -- connection and URL
    // =====================================================================

    URL_NOT_SUPPLIED(1001, "08001",
        "No connection URL was supplied.",
        """
        Something asked this driver to connect without telling it where to.

        If you are using a tool, its connection entry is incomplete -- most
        likely the host field is empty. If you are calling the driver from
        your own code, DriverManager.getConnection() was given a null or
        empty URL.
        """),

    /**
     * The summary has one slot, filled with the URL as given. Every entry in the 1000 range uses
     * SQLState 08001, the standard class for a client that could not establish a connection. So a
     * caller can treat the whole range alike by state, and tell the entries apart by number().
     */
    URL_NO_HOST(1002, "08001",
        "The connection URL has no host: {0}",
        """
        The URL parsed, but there is no host name in it for the driver to
        connect to.

        A Fusion DB Connect URL names the Fusion instance you want:

            jdbc:seldetra://your-pod.fa.us2.oraclecloud.com

        Use the address you see in the browser once you have signed in to
        Fusion.
        """),

    /**
     * The square brackets around {0} keep a blank or partly pasted value visible. For example, the
     * argument "jdbc:seldetra:" gives "The host could not be determined from [jdbc:seldetra:]."
     */
    URL_HOST_UNKNOWN(1003, "08001",
        "The host could not be determined from [{0}].",
        """
        The URL was understood, but no host could be worked out from it.

        This usually means the address was pasted only partly, or a tool
        has assembled it from fields where the host field was left blank.

        Use the address you see in the browser once you have signed in to
        Fusion, in full.
        """),

    /**
     * This entry has no action line, so message() goes straight from the summary to any context
     * and then the lookup line. The detail text never appears in the generated message.
     */
    URL_NOT_OURS(1004, "08001",
        "Not a Fusion DB Connect URL: {0}",
        """
        This driver was handed a URL belonging to some other database
        driver, and correctly declined it.

        On its own this is harmless -- JDBC offers a URL to every
        registered driver until one accepts it. You only see this as an
        error if NO driver accepted it, which means the one that should
        have is not installed.

        Fusion DB Connect URLs begin:

            jdbc:seldetra:
        """),

    /**
     * This takes one argument, the rejected URL. It keeps the connection-failure state 08001, so a
     * tool that retries on that class treats it like the other URL failures.
     */
    URL_SQL_SERVER(1005, "08001",
        "SQL Server URLs are not handled by this driver: {0}",
        """
        The URL is a Microsoft SQL Server URL.

        Fusion DB Connect reports itself to tools as a Sybase driver, and
        some tools then offer it SQL Server URLs as well, because the two
        share a heritage and a wire protocol family. It is not one, and
        says so rather than failing later in a confusing way.

        Nothing is wrong with your connection. Choose the Fusion DB
        Connect connection type instead.
        """),

    /**
     * The argument is whatever text was pasted. fill inserts it verbatim through String.replace,
     * with no escaping or trimming, so line breaks in the paste carry into the summary line.
     */
    URL_NO_HOST_IN_PASTE(1006, "08001",
        "Could not find a host in: {0}",
        """
        Text was pasted into the host field and no host name could be
        found in it.

        Paste the whole address from your browser's address bar, for
        example:

            https://your-pod.fa.us2.oraclecloud.com/fscmUI/faces/FuseWelcome

        The driver will take the host out of it for you. What it cannot do
        is find a host in a page title, an email signature, or a partial
        address.
        """),

    /**
     * This uses the same bracketed slot as FDBC-1003, so the value shows exactly as supplied,
     * including a leading "login" prefix.
     */
    URL_SIGN_IN_HOST(1007, "08001",
        "The URL [{0}] points at a sign-in host rather than a Fusion instance.",
        """
        The address given begins "login-" or "login.", which is Oracle's
        single sign-on service, not your Fusion instance.

        It is the address most people have in the browser when they think
        to copy it, because it is where signing in starts.

        Sign in first, then copy the address you land on -- that is your
        instance. It will look like:

            your-pod.fa.us2.oraclecloud.com
        """),

    /**
     * {0} takes the URL. Any text from the parser can be attached with with(...), which appends it
     * unlabelled after a blank line, or kept as the cause through sqlCaused.
     */
    URL_UNREADABLE(1008, "08001",
        "Fusion DB Connect cannot read the URL [{0}].",
        """
        The URL could not be parsed at all.

        The accompanying text from the parser says what it objected to.
        Most often it is a stray space, a missing colon after "jdbc", or
        two URLs pasted over one another.

        The form is:

            jdbc:seldetra://host[:port][;property=value]
        """),

    // =====================================================================
    //  2000s -- licensing
    // =====================================================================

    LICENSE_NOT_REGISTERED(2001, "28000",
        "Fusion DB Connect is not registered on this machine.",
        "Run  REGISTER <your subscription id>  in a worksheet on this connection.",
        """
        No licence token was found for this machine.

        Subscribe to get a subscription id, then run this in a worksheet
        on this connection:

            REGISTER <your subscription id>

        A free tier is available. If you already subscribe, the same id
        works on every machine you are licensed for.

        The connection stays open even when unlicensed, on purpose: it is
        the connection you need in order to register. SHOW LICENSE and
        REGISTER both work on it.

        The machine fingerprint quoted in the message identifies this seat
        to the licence service. Support will ask for it.
        """),

    /**
     * The licensing entries from 2001 to 2011 use the five-argument constructor. Their action line
     * is printed between the summary and any context, so the REGISTER instruction appears second
     * in every such message.
     */
    LICENSE_EXPIRED(2002, "28000",
        "Your Fusion DB Connect license has expired.",
        "Renew the subscription, then run  REGISTER <your subscription id>  on this connection.",
        """
        The licence token on this machine has passed its expiry date.

        Renew the subscription, then run:

            REGISTER <your subscription id>

        in a worksheet on this connection. Renewing alone is not enough --
        the driver needs the new token, and REGISTER is how it fetches it.
        """),

    /**
     * {0} takes this driver's version string, so the summary reads "...covers an earlier release,
     * and this driver is " followed by that string. The action line that follows has no slots.
     */
    LICENSE_OLDER_RELEASE(2003, "28000",
        "Your Fusion DB Connect license covers an earlier release, and this driver is {0}.",
        "Run  REGISTER <your subscription id>  in a worksheet on this connection.",
        """
        YOUR SUBSCRIPTION HAS NOT LAPSED. This is not an expiry.

        A licence token names the driver version it covers. You have
        installed a newer driver than your current token was issued for.
        The upgrade is simply a new token, which this driver tried to
        obtain automatically and could not -- usually because it could not
        reach the licence service.

        Run:

            REGISTER <your subscription id>

        in a worksheet on this connection, or visit the activation page to
        get a token for this machine.
        """),

    /**
     * The summary has no placeholder, so fill leaves it unchanged whatever arguments are passed. A
     * loop over "{0}", "{1}" and so on finds nothing to replace.
     */
    LICENSE_TIER_NO_CONNECT(2004, "28000",
        "This Fusion DB Connect license does not entitle you to connect.",
        "Contact your administrator, or run  REGISTER <your subscription id>  with a current subscription.",
        """
        The licence is valid and current, but its tier does not include
        connecting to a Fusion instance.

        Contact your administrator, or run REGISTER with a current
        subscription id.
        """),

    /**
     * There is no placeholder. The bound pod family and the pod being connected to can only reach
     * the message as with(...) context, after the action line.
     */
    LICENSE_WRONG_POD(2005, "28000",
        "This Fusion DB Connect license is registered for a different Oracle Fusion pod.",
        "Run  REGISTER <your subscription id>  to move the license here, or upgrade to PROFESSIONAL for all pods.",
        """
        A FREE or STANDARD licence covers ONE pod.

        Environments of a pod are the same pod. ACME, ACME-dev1 and
        ACME-TEST are one pod, not three -- a customer who develops
        against test and runs against production is not charged twice.
        The message names the pod family the licence is bound to and the
        one being connected to; if those differ, they are genuinely
        different pods.

        Two ways forward:

          - Upgrade to PROFESSIONAL, which covers any number of pods.
          - Run REGISTER <your subscription id> on this connection to move
            the licence to this pod.
        """),

    /**
     * Every entry from 2001 to 2011 shares SQLState 28000, invalid authorization specification.
     * Code that must tell expiry, wrong machine or wrong pod apart has to use number() or the FDBC
     * code in the text, not getSQLState().
     */
    LICENSE_WRONG_MACHINE(2006, "28000",
        "This Fusion DB Connect license was activated for a different machine.",
        "Run  REGISTER <your subscription id>  on this machine to move your seat.",
        """
        A licence token is bound to the machine it was activated on.

        Re-activate to move your seat: run REGISTER <your subscription id>
        on this machine. The seat moves; it is not duplicated.

        If you did not change machines, something the fingerprint is built
        from has changed -- a replaced network adapter or a restored
        virtual machine will do it. Re-activating is still the fix.
        """),

    /**
     * Neither the summary nor the action has a slot, so a verification reason passed as an
     * argument is dropped. Only with(...) context or a cause given to sqlCaused would carry it
     * onward.
     */
    LICENSE_UNVERIFIABLE(2007, "28000",
        "Your Fusion DB Connect license could not be verified on this machine.",
        "Run  REGISTER <your subscription id>  to re-activate, or contact support.",
        """
        A token was found but failed verification.

        The precise reason -- a signature that did not verify, an unknown
        signing key, a missing expiry, a system clock set before the token
        was issued, a malformed token -- is recorded in the driver log and
        deliberately NOT shown here, because none of them is something you
        can act on.

        Run REGISTER <your subscription id> to re-activate, which replaces
        the token and resolves nearly all of these.

        If it recurs, send support the driver log. The diagnostic in it is
        what tells us whether this is a corrupted file, a clock, or a
        token issued by a service that has since rotated its keys.
        """),

    /**
     * When this is raised with sqlCaused, the underlying I/O exception becomes the SQLException
     * cause, reachable through getCause(). It is not copied into the message text.
     */
    LICENSE_UNREADABLE(2008, "28000",
        "Your Fusion DB Connect license could not be read.",
        "Run  REGISTER <your subscription id>  to install a fresh one.",
        """
        The licence file exists but could not be opened or parsed.

        Usually a permissions problem on the file, or a token that was
        truncated by a disk that filled up while it was being written.

        Run REGISTER <your subscription id> in a worksheet on this
        connection to install a fresh one.
        """),

    /**
     * {0} takes the version this driver is. Unlike FDBC-2003, the action here points at upgrading
     * rather than REGISTER, although both carry the same SQLState.
     */
    LICENSE_VERSION_CAP(2009, "28000",
        "Your Fusion DB Connect license does not cover version {0}.",
        "Upgrade your subscription, or install the version you are licensed for.",
        """
        The token carries a maximum version, and this driver is newer than
        it.

        Either upgrade the subscription -- which issues a token covering
        this release -- or install the version you are licensed for.

        This differs from FDBC-2003 in that the driver did not merely fail
        to fetch a newer token: the subscription does not currently entitle
        you to one.
        """),

    /**
     * This pairs with FDBC-2011. This entry is for a machine with no registration; 2011 is for a
     * registered FREE machine. Both are found by byCode under their own numbers.
     */
    LIBRARY_NEEDS_LICENSE(2010, "28000",
        "Query history and saved queries need a registered licence.",
        "Run  REGISTER <your subscription id>  -- the FREE tier includes them.",
        """
        This machine is not registered, so nothing is being recorded and there
        is no library to show.

        Query history is included with every tier, FREE included; on FREE it
        shows the current session. Saved queries are included with STANDARD
        and above. Register this machine and they start working at once.
        """),

    /**
     * This is the last entry built with an action line in the 2000 range. From 2020 onwards the
     * REGISTER entries use the four-argument constructor, so action() returns null for them.
     */
    LIBRARY_NOT_IN_TIER(2011, "28000",
        "Saved queries are not included with the FREE tier.",
        "Upgrade to STANDARD, then run  REGISTER <your subscription id>.",
        """
        Saving queries by name -- SAVE QUERY, RUN QUERY, SHOW QUERIES and the
        rest -- and the library that follows you between machines are part
        of STANDARD and above.

        FREE keeps a query history for the current session: SHOW HISTORY
        lists what you have run since the application started.

        Any saved queries from an earlier paid licence are kept, not deleted,
        and appear again when a paid licence is active.
        """),

    /**
     * This uses 42000, the syntax-or-access-rule class, rather than 28000, because the REGISTER
     * command text itself is incomplete. It has no action and no placeholder.
     */
    REGISTER_NEEDS_ID(2020, "42000",
        "REGISTER needs a subscription id.",
        """
        REGISTER was run with nothing after it.

        The form is:

            REGISTER <your subscription id>

        Your subscription id is on your account page. It is the same id on
        every machine you are licensed for.
        """),

    /**
     * The service's refusal text is attached with with(...), which adds it without a label.
     * said(...) would put "Fusion said: " in front of it instead.
     */
    REGISTER_FAILED(2021, "28000",
        "Registration failed.",
        """
        The licence service was reached and refused to issue a token.

        The service's own explanation follows the first line and is the
        useful part: an unknown subscription id, a subscription with no
        seats left, or one that has lapsed.
        """),

    /**
     * This uses 58000, the system-error class, which marks a local write failure rather than an
     * authorisation one. {0} takes the write error's text, for example an exception message.
     */
    REGISTER_NOT_SAVED(2022, "58000",
        "The license was issued but could not be saved: {0}",
        """
        The licence service issued a token and the driver could not write
        it to disk.

        The subscription is fine and no seat has been lost. This is a
        local file problem -- permissions on the configuration directory,
        or a full disk.

        Fix the directory and run REGISTER again.
        """),

    /**
     * This keeps 28000 alongside the other licence refusals. The reason it names must come as
     * context or cause, because the summary has no slot for it.
     */
    REGISTER_TOKEN_UNUSABLE(2023, "28000",
        "The license service issued a token this driver cannot use.",
        """
        A token arrived, was saved, and then failed this driver's own
        checks.

        NOTHING IS LOST -- the token is on disk. But the driver will not
        accept it until the reason quoted in the message is resolved.

        This combination almost always means a version or tier mismatch
        between what the subscription grants and what this driver
        requires. Support will want the driver log.
        """),

    // =====================================================================
    //  3000s -- Fusion / BI Publisher
    // =====================================================================

    FUSION_BAD_CREDENTIALS(3001, "28000",
        "Fusion rejected your user name or password.",
        """
        Your Fusion user name or password is wrong, or the account is
        locked.

        This is your FUSION account -- the one you sign in to Oracle with
        -- not your Fusion DB Connect subscription.

        Check the credentials on this connection and try again. If you can
        sign in to Fusion in a browser with the same details, check for a
        trailing space in the saved password, and that the user name is
        the one Fusion knows you by rather than your email address.
        """),

    /**
     * {0} completes the phrase "permission to ...", so the argument should be a verb phrase. For
     * example, "create the data model" gives "Your Fusion account does not have permission to
     * create the data model." The state 42501 is the insufficient-privilege code.
     */
    BIP_CANNOT_CREATE(3002, "42501",
        "Your Fusion account does not have permission to {0}.",
        """
        YOU CANNOT FIX THIS YOURSELF. It needs a Fusion administrator.

        Fusion DB Connect keeps a small reporting folder, data model and
        report in BI Publisher, and creates them the first time it
        connects. Your account can sign in, but may not create catalog
        objects.

        Ask your Fusion administrator to grant your user a role that
        permits creating BI Publisher catalog objects under
        /Custom/FenveNex -- normally 'BI Author Role' or 'BI Administrator
        Role'.

        ALTERNATIVELY, and often easier: an administrator can create the
        objects once, by connecting with Fusion DB Connect themselves.
        After that any licensed user can query without needing create
        permission at all.

        The message names the exact step that was refused. That matters,
        because privilege in BI Publisher is granted per operation: an
        account can be allowed to create the folder and upload the report
        and still be refused the data model. Quote the step when you ask.
        """),

    /**
     * This shares 42501 with FDBC-3002 but has no slot, so the two differ by number and by whether
     * a step is named.
     */
    BIP_CANNOT_RUN(3003, "42501",
        "Your Fusion account is not allowed to run the Fusion DB Connect report.",
        """
        THE REPORTING OBJECTS EXIST. This is not a setup problem, and it
        is not about your ability to create anything -- an account that
        can create catalog objects perfectly well can still see this.

        It is a permission on the objects themselves, and it is a
        different grant from the one in FDBC-3002, often given by a
        different person: whoever created them.

        Ask your Fusion administrator, or whoever created them, to grant
        your user read and run permission on /Custom/FenveNex and the
        objects inside it. In BI Publisher that is done from the catalog:
        select the folder, choose Permissions, and add your user or role.

        The driver only says this once it has confirmed the objects are
        there, so you can rely on it: the setup is done, the grant is
        missing.
        """),

    /**
     * The summary template is word for word the same as FDBC-3007's. Given the same argument, the
     * two messages differ only in the FDBC code and lookup line, and in SQLState 42000 against
     * 42000. So number() is the only reliable way to tell them apart.
     */
    BIP_RUN_DENIED_OR_MISSING(3004, "42000",
        "Fusion DB Connect could not {0}.",
        """
        BI Publisher said "does not have permission to run the report".
        On this service that wording means EITHER a refusal OR the report
        simply not being there, and the two are indistinguishable.

        CONFIRMED against a live pod on 22-SEP-2026: an account holding BI
        Administrator, able to list /Custom without trouble, asked to run
        three reports that did not exist -- including one inside a folder
        it owned -- and got this wording for every one of them.

        It is the mirror of how reads behave. A read reports refusal as
        absence; a run reports absence as refusal. Neither can be trusted
        on its own.

        The driver's response is to go ahead and install, which is almost
        always right, so you should rarely see this text. If you have, the
        install failed too and there will be a second message -- that one
        is the real problem.
        """),

    /**
     * This uses 08001, like the URL errors, because no connection was made. The network detail is
     * passed as context or as the cause of sqlCaused.
     */
    BIP_UNREACHABLE(3005, "08001",
        "Fusion DB Connect could not reach BI Publisher.",
        """
        The pod did not answer on its BI Publisher endpoint.

        The network detail follows the first line. Usual causes, in the
        order worth checking:

          - the host name is right but the pod is down or in maintenance
          - a proxy or firewall between you and Oracle
          - the address is an internal one only reachable on a VPN

        Nothing is wrong with your licence or your credentials; the
        driver never got far enough to use them.
        """),

    /**
     * This uses the connection-failure state 08001 even though the objects were created. A caller
     * that reconnects on that class therefore retries this case.
     */
    BIP_INSTALLED_NOT_VERIFIED(3006, "08001",
        "Fusion DB Connect installed its reporting objects but could not verify them.",
        """
        The folder, data model and report were created, and the check
        query that should have proved they work did not complete.

        The objects are almost certainly fine. What failed is the
        verification call, usually because the connection dropped between
        the upload and the check.

        Reconnect. If the objects are there and usable, the next connect
        will find them and say nothing.
        """),

    /**
     * said(faultText) suits this entry, since it prints the server's words after a "Fusion said: "
     * label. The text is trimmed, and it is dropped entirely if blank.
     */
    BIP_UNKNOWN_FAULT(3007, "42000",
        "Fusion DB Connect could not {0}.",
        """
        BI Publisher returned a fault this driver does not recognise.

        The server's own words are quoted verbatim after the first line,
        and that text is the whole of what we know.

        This is deliberately not guessed at. Version 6.6 treated
        unrecognised faults as success, which is precisely why privilege
        failures went unreported for years and surfaced much later as
        "report definition not found".

        Please send the quoted text to support -- an unrecognised fault is
        one we should be classifying and are not.
        """),

    // =====================================================================
    //  4000s -- certificates
    // =====================================================================

    CERT_NONE_FOR_HOST(4001, "28000",
        "No certificate is available for this Fusion instance.",
        "Run  SYNC  on any working connection to collect certificates.",
        """
        Certificate sign-on was requested and no certificate is held for
        this host.

        Certificates are issued per Fusion instance by your administrator
        and collected by the driver at check-in. Run SYNC on any working
        connection to collect them, then try again.

        If SYNC reports none available, the certificate has not been
        registered against this instance yet -- that is an administrator's
        task on the Brightfold console.

        Certificate sign-on is a PROFESSIONAL and ENTERPRISE feature.
        """),

    /**
     * This has no placeholder and no action, so the message is just the code, the summary,
     * optional context and the lookup line.
     */
    CERT_NO_USER(4002, "28000",
        "A Fusion user is required to sign in with a certificate.",
        """
        A certificate is held for this instance, but the connection does
        not say which Fusion user to sign in as.

        A certificate authorises the driver to act on behalf of a named
        user; it does not identify one by itself. Put the Fusion user name
        on the connection. No password is needed.
        """),

    /**
     * This shares 28000 with the sign-in failures that follow, so a stored record lacking key or
     * certificate is classed with authorisation errors.
     */
    CERT_MATERIAL_MISSING(4003, "28000",
        "Certificate material is missing.",
        """
        The stored certificate record is present but has no key or no
        certificate in it.

        This is a damaged cache rather than anything you have done. Run
        SYNC to fetch it again.
        """),

    /**
     * {0} fills the word before "PEM", for example "key" gives "Certificate material is not a key
     * PEM." The argument names the expected kind, not the content found.
     */
    CERT_NOT_PEM(4004, "28000",
        "Certificate material is not a {0} PEM.",
        """
        The certificate or key stored for this instance is not in the
        expected PEM text form.

        This means the licence service sent something unexpected, or the
        cached copy is corrupt. Run SYNC to fetch it again; if it recurs,
        it is a server-side problem and support will need to know which
        instance.
        """),

    /**
     * {0} takes the host or instance name. The detail the explanation refers to is passed as
     * context or as a cause through sqlCaused.
     */
    CERT_SIGN_IN_FAILED(4005, "28000",
        "Could not sign in to {0} with its certificate.",
        """
        The certificate was found and used, and Fusion did not accept the
        result.

        The underlying detail follows the first line. Most often the
        certificate registered on the Brightfold console no longer matches
        the one installed in Fusion -- they are rotated independently, and
        replacing one without the other produces exactly this.

        Ask your administrator to re-register the certificate for this
        instance, then run SYNC.
        """),

    // =====================================================================
    //  5000s -- runtime
    // =====================================================================

    CONNECTION_CLOSED(5001, "08003",
        "This connection is closed.",
        """
        Something tried to use a connection after it was closed.

        In a tool, reconnect. In your own code, this is a lifecycle bug --
        most often a connection closed by a try-with-resources block while
        a statement or result set from it is still in use.
        """),

    /**
     * This uses 42000, like other request-shape errors. There is no slot, so an empty or blank SQL
     * string is not echoed back.
     */
    NO_QUERY(5002, "42000",
        "No query was given.",
        """
        Execution was asked for with no SQL.

        Usually an empty worksheet, or a statement built from a string
        that turned out blank.
        """),

    /**
     * 24000 is the standard invalid-cursor-state class, shared with FDBC-5004 below.
     */
    RESULT_CLOSED(5003, "24000",
        "The result set is closed.",
        """
        A result set was read after it was closed.

        Note that closing a Statement closes the ResultSet it produced,
        and running a second query on the same Statement closes the first
        result. If you need both at once, use two statements.
        """),

    /**
     * This is the second cursor-state entry. It carries no slot, because the problem is the cursor
     * position, not the column asked for.
     */
    NO_CURRENT_ROW(5004, "24000",
        "No current row. Call next() first.",
        """
        A column was read before the cursor was moved onto a row.

        A freshly returned result set sits BEFORE the first row. next()
        moves onto it and returns false when there are no more.
        """),

    /**
     * This takes two arguments in order: the requested column, then the column count. For example,
     * (0, 3) gives "Column 0 is out of range; this result has 3 column(s)." Reversing them yields
     * a misleading sentence.
     */
    COLUMN_OUT_OF_RANGE(5005, "22023",
        "Column {0} is out of range; this result has {1} column(s).",
        """
        A column number was asked for that this result does not have.

        JDBC column numbers start at 1, not 0 -- that accounts for most of
        these. Use getMetaData().getColumnCount() for the real count, or
        read by name.
        """),

    /**
     * HY024 is the invalid-attribute-value state from the ODBC set, which suits a bad
     * setQueryTimeout argument.
     */
    NEGATIVE_TIMEOUT(5006, "HY024",
        "Timeout cannot be negative.",
        """
        setQueryTimeout() was given a negative number.

        Zero means no timeout. Any positive number is seconds.
        """),

    /**
     * 22000 is the general data-exception class. When raised through sqlCaused, the decoding
     * exception rides along as the cause.
     */
    OUTPUT_NOT_BASE64(5007, "22000",
        "Fusion returned report output that is not valid base64.",
        """
        BI Publisher reported success and sent a body the driver could not
        decode.

        This is a pod-side fault, not a query fault. It is worth retrying
        once -- a truncated response from a pod under load looks exactly
        like this.

        If it repeats for one query and not others, send support the
        query; a data model can be made to emit output that breaks its own
        encoding.
        """),

    /**
     * {0} takes the parser's own message, which fill inserts as is. The state is 22000, like
     * FDBC-5007.
     */
    OUTPUT_NOT_XML(5008, "22000",
        "Fusion returned report output that is not valid XML: {0}",
        """
        The report output decoded but would not parse.

        The commonest cause by far is a column containing a control
        character that BI Publisher emitted without escaping. If one
        specific query does this and the rest are fine, that is what it
        will be -- find the column and it will be free text somebody has
        pasted into.
        """),

    /**
     * This takes the row count, then the reason. For example, (1200, "Premature end of file")
     * gives "...ended unexpectedly after 1200 row(s): Premature end of file". 08S01 is the ODBC
     * communication-link-failure state.
     */
    OUTPUT_TRUNCATED(5009, "08S01",
        "Fusion's report output ended unexpectedly after {0} row(s): {1}",
        """
        The result stopped arriving part way through.

        The row count in the message is how far it got, and is worth
        noting: a consistent stopping point suggests a pod-side limit,
        while a varying one suggests the network.

        The driver reports this rather than returning the rows it managed
        to read. A short result that looks complete is far more dangerous
        than an error.
        """),

    /**
     * HY008 is the operation-cancelled state. The summary does not say whether the interruption
     * was a cancel, so it covers both.
     */
    INTERRUPTED(5010, "HY008",
        "Interrupted while reading the result.",
        """
        The thread reading the result was interrupted.

        Normal if you cancelled the query. If you did not, something in
        the host application is interrupting its worker threads.
        """),

    /**
     * This is the catalogue's sample number. code() gives "FDBC-5011". {0} takes the failing
     * bucket's error text, which is usually another FDBC message, so the lookup line for the inner
     * code appears inside this summary.
     */
    BUCKET_FAILED(5011, "HY000",
        "A bucketed query failed: {0}",
        """
        A CHUNK query splits one query into buckets run in parallel, and
        one of them failed.

        The underlying failure is quoted and is the real error -- look it
        up on its own terms.

        The whole query fails when any bucket does. Returning the buckets
        that succeeded would be a silently incomplete result.
        """),

    /**
     * This is one of the few runtime entries built with an action line, so "Reconnect..." comes
     * right after the summary.
     */
    REPORT_GONE(5012, "42000",
        "The Fusion DB Connect report is no longer available.",
        "Reconnect. The driver reinstalls the reporting objects if your account may create them.",
        """
        The reporting objects were present when this connection opened and
        are not now.

        Either someone deleted them from the BI Publisher catalog, or this
        account has just lost visibility of them.

        RECONNECTING IS THE FIX. On connect the driver checks for the
        objects and reinstalls them if your account is allowed to create
        them. If it is not, you will get FDBC-3002, which names who to
        ask.
        """),

    /**
     * {0} takes what was wrong with the operator text. 42000 treats the operator as a syntax
     * problem in the query.
     */
    CHUNK_MALFORMED(5013, "42000",
        "The CHUNK operator in this query is malformed: {0}",
        """
        The form is:

            /*CHUNK <order-by column> <rows per bucket> [<workers>]*/

        for example:

            /*CHUNK PERSON_ID 50000 5*/

        The column must be one the query selects and must order rows
        uniquely enough to split on -- a primary key is ideal. Rows per
        bucket and workers are whole numbers.
        """),

    /**
     * 0A000 is feature-not-supported. The summary has no slot, so the untranslated query must
     * travel as with(...) context for it to appear in the message.
     */
    CATALOG_UNTRANSLATED(5014, "0A000",
        "Fusion DB Connect does not yet translate this catalog query.",
        """
        YOU DID NOT TYPE THIS QUERY. Your tool did.

        SQL Developer builds its schema browser on a catalog this driver
        has to translate into Oracle, and it has just asked for something
        with no translation yet.

        Sending it on unchanged would fail with ORA-00942 naming a table
        you have never heard of and never referenced, which is a far worse
        experience than this message. It was refused instead.

        THIS IS NOT A PROBLEM WITH YOUR CONNECTION OR YOUR CREDENTIALS.
        Everything else still works, including queries you write yourself.

        Please send the quoted query to support. Each one reported becomes
        a translation, and it is the only way we learn which parts of the
        browser people actually use.
        """),

    /**
     * This is declared before FDBC-5015. values() and the BY_NUMBER map follow declaration order,
     * not numeric order, while byCode still finds each entry by its number.
     */
    VIRTUAL_TABLE_PLAIN_SELECT(5016, "0A000",
        "FDBC_HISTORY and FDBC_QUERIES answer SELECT * only.",
        """
        These two are not tables on your Fusion pod. They are this driver's own
        query history and saved queries, offered under a table name so a
        worksheet will show them in a grid rather than as text.

        Ask for them exactly:

            SELECT * FROM FDBC_HISTORY
            SELECT * FROM FDBC_QUERIES

        A WHERE clause, a join or a column list is refused rather than ignored:
        reading a filtered list that was never filtered is worse than being told
        no. Sort and filter in the grid once the rows are there.
        """),

    /**
     * {0} appears twice, and String.replace swaps every occurrence. The single argument 1000
     * therefore gives "Exactly 1000 rows came back, and this license caps results at 1000." 01000
     * is the warning class rather than an error one.
     */
    ROW_CAP_REACHED(5015, "01000",
        "Exactly {0} rows came back, and this license caps results at {0}.",
        """
        The result is the size of your tier's row cap, so it may have been
        truncated.

        The driver cannot tell the difference between a query that
        returned exactly the cap and one that returned more and was cut
        off, so it warns on both.

        On the command line, pass --allow-capped to suppress this when you
        know the count is genuine. To raise the cap, upgrade the tier.
        """),

    // =====================================================================
    //  6000s -- REST and the console
    // =====================================================================

    REST_NO_SESSION_CONSOLE(6001, "08003",
        "This connection cannot make REST calls, so there is nothing for the console to talk to.",
        """
        SERVICE was run on a connection with no REST session.

        A registration-only connection is the usual reason: it exists so
        you can fix a licence, and it holds no Fusion session.

        Fix the licence, reconnect, and SERVICE will work.
        """),

    /**
     * This shares 08003, connection does not exist, with FDBC-6001. Only the number separates the
     * console case from a plain REST query.
     */
    REST_NO_SESSION(6002, "08003",
        "This connection cannot make REST calls.",
        """
        A REST resource was queried on a connection with no REST session.

        Same cause as FDBC-6001: the connection is registration-only.
        """),

    /**
     * This uses 0A000 with {0} as the start failure's text, for example the message of the
     * exception thrown when binding the listener.
     */
    REST_CONSOLE_START_FAILED(6003, "0A000",
        "The REST console could not start: {0}",
        """
        The console runs as a small local web server, and it could not
        start one.

        Almost always a security policy or endpoint-protection product
        blocking loopback listeners. The detail quoted names what failed.
        """),

    /**
     * The console URL is not in the summary. It has to be added as context or printed alongside,
     * since message() includes no detail text.
     */
    REST_NO_BROWSER(6004, "0A000",
        "No browser could be opened for the REST console.",
        """
        The console started and the driver could not launch a browser to
        show it.

        Two ways on:

          - copy the URL printed with this message into a browser yourself
          - run with -Dfdbc.console.swing=true for a plain window instead

        Common on servers and in remote sessions, where there is no
        desktop for a browser to open on.
        """),

    /**
     * This has no slot and no action. It is reached only through the plain summary and lookup
     * line, plus any context.
     */
    REST_NO_DISPLAY(6005, "0A000",
        "The Swing console needs a display, and this Java has none.",
        """
        -Dfdbc.console.swing=true was set and this JVM is headless.

        Remove the property to use the browser console instead, which does
        not need a display of its own.
        """),

    /**
     * {0} takes the cause's text. The same cause can also be kept whole with sqlCaused, so the
     * stack trace survives beside the message.
     */
    REST_CONSOLE_OPEN_FAILED(6006, "0A000",
        "Fusion DB Connect could not open the REST console: {0}",
        """
        The console failed while opening, after starting successfully.

        The cause is quoted. Send it to support; this one is ours, not
        yours.
        """),

    /**
     * This takes the resource name, then the schema. 42S02 is the ODBC base-table-not-found state,
     * matching how a missing table is reported.
     */
    REST_NO_SUCH_RESOURCE(6007, "42S02",
        "There is no REST resource called {0} in {1}.",
        """
        The named resource is not in that pillar's catalogue.

        Resource names come from Oracle's published endpoint list and are
        usually plural -- "invoices" rather than "invoice". List the
        schema's tables to see the exact names.
        """),

    /**
     * {0} is the resource name, which opens the sentence, so it appears unquoted before "cannot be
     * listed".
     */
    REST_NOT_LISTABLE(6008, "0A000",
        "{0} cannot be listed: it publishes no collection GET, only calls that need an identifier.",
        """
        This resource has no "fetch all" endpoint.

        Oracle publishes some resources only as single-record lookups, so
        there is nothing for a SELECT with no WHERE clause to call.

        Query it with the identifier the resource expects.
        """),

    /**
     * This takes two arguments: what was called, then what it was called on. 08000 is the general
     * connection-exception class, because no answer arrived.
     */
    REST_CALL_FAILED(6009, "08000",
        "Fusion DB Connect could not call {0} on {1}.",
        """
        The REST request did not complete.

        The network detail follows. This is transport, not authorisation
        -- the pod never answered. See FDBC-3005 for the same causes in
        the same order.
        """),

    /**
     * {1} takes the HTTP status. String.valueOf turns an int into its digits, so ("invoices", 503)
     * gives "Fusion DB Connect could not read invoices (HTTP 503)."
     */
    REST_READ_FAILED(6010, "08000",
        "Fusion DB Connect could not read {0} (HTTP {1}).",
        """
        The pod answered with an HTTP status the driver did not expect.

        The status is the useful part. 500 and 503 are pod-side and worth
        retrying; anything in the 400s usually means the request itself
        was not acceptable.
        """),

    /**
     * {0} takes the HTTP method name. For example, "POST" gives "...does not include POST
     * requests." The action line follows it, and it is the same as on 6021 and 6022.
     */
    REST_METHOD_NOT_LICENSED(6020, "28000",
        "Your Fusion DB Connect license does not include {0} requests.",
        "Upgrade your subscription, then run  REGISTER <your subscription id>  on this connection.",
        """
        The REST console is included with STANDARD FOR READING -- GET
        only.

        The method you tried would CHANGE DATA in your pod, and that is
        part of the PROFESSIONAL tier.

        Upgrade the subscription, then run REGISTER <your subscription id>
        on this connection.
        """),

    /**
     * This has no slot. It shares action text and SQLState 28000 with 6020 and 6022, so only the
     * number tells the three apart.
     */
    REST_CONSOLE_NOT_LICENSED(6021, "28000",
        "The Fusion REST console is not included in your Fusion DB Connect license.",
        "Upgrade your subscription, then run  REGISTER <your subscription id>  on this connection.",
        """
        The console sends REST requests to your pod on your behalf, which
        is part of the STANDARD tier and above.

        Upgrade the subscription, then run REGISTER <your subscription id>
        on this connection.

        EVERYTHING ELSE ON THIS CONNECTION IS UNAFFECTED. Queries continue
        to work.
        """),

    /**
     * This is the last of the three REST licence entries built with an action line.
     */
    REST_SERVICES_NOT_LICENSED(6022, "28000",
        "Fusion REST services are not included in your Fusion DB Connect license.",
        "Upgrade your subscription, then run  REGISTER <your subscription id>  on this connection.",
        """
        The services schemas list the REST resources your pod publishes,
        and reading them is part of the PROFESSIONAL tier.

        Upgrade the subscription, then run REGISTER <your subscription id>
        on this connection.

        EVERYTHING ELSE ON THIS CONNECTION IS UNAFFECTED.
        """),

    /**
     * This uses 42000 rather than 42501. A caller that checks for the insufficient-privilege state
     * will not match it.
     */
    REST_RESOURCE_FORBIDDEN(6030, "42000",
        "Your Fusion user is not allowed to read this REST resource.",
        """
        THE RESOURCE IS LISTED BUT YOU CANNOT READ IT, AND BOTH ARE
        CORRECT.

        The catalogue is Oracle's, published for the whole product, so it
        lists everything the product offers. Access to each resource is
        granted by role on your pod, and your user does not hold the role
        for this one.

        Ask your administrator for the privilege, or query the underlying
        tables instead -- the data is usually reachable both ways, and the
        SQL route uses a different set of grants.
        """),

    /**
     * {0} takes the pod or host name. This shares 42S02 with FDBC-6007, since both report
     * something that is not there.
     */
    REST_RESOURCE_ABSENT(6031, "42S02",
        "This REST resource is not present on {0}.",
        """
        THE RESOURCE IS LISTED AND YOUR POD DOES NOT SERVE IT.

        The catalogue lists what the product publishes; a pod serves only
        the offerings it is licensed for. A Financials resource on an HCM
        pod produces exactly this.

        Nothing is misconfigured. That resource is not part of what you
        have bought from Oracle.
        """),

    /**
     * {0} takes the pillar or catalogue name whose endpoint list failed. 08001 groups it with the
     * connection failures.
     */
    REST_CATALOG_UNREADABLE(6040, "08001",
        "Fusion DB Connect could not read the {0} endpoint list from Oracle's documentation.",
        """
        The services schemas are built from Oracle's published endpoint
        documentation, and it could not be fetched.

        THIS DOES NOT AFFECT THE REST OF THE CONNECTION. Only the services
        schemas are unavailable; SQL queries are untouched.

        Usually a proxy or an outage at Oracle's documentation site. Set
        -Dfdbc.services.disabled=true to hide the services schemas
        entirely if you do not use them.
        """),

    // =====================================================================
    //  7000s -- the worksheet
    // =====================================================================

    WORKSHEET_NO_CONNECTION(7001, "08003",
        "There is no connection for the worksheet to use.",
        """
        QUERYTOOL was run on a connection that cannot run queries.

        A registration-only connection is the usual reason. Fix the
        licence with REGISTER, reconnect, and the worksheet will open.
        """),

    /**
     * 08006 is the connection-failure state. {0} takes the listener error's text.
     */
    WORKSHEET_NO_LISTENER(7002, "08006",
        "The query worksheet could not start a local listener: {0}",
        """
        The worksheet runs as a small local web server and could not open
        a loopback port.

        This usually means a security policy or endpoint-protection
        product is blocking loopback listeners. It is the same cause as
        FDBC-6003 and the same conversation with whoever manages the
        desktop.
        """),

    // =====================================================================
    //  7010s -- support
    // =====================================================================

    SUPPORT_NOT_ENTITLED(7010, "28000",
        "Support requests are included with Professional and Enterprise.",
        "Upgrade your subscription, then run  REGISTER <your subscription id>.",
        """
        Raising and reading support requests from inside the driver is part of
        the PROFESSIONAL and ENTERPRISE tiers.

        Everything else on this connection is unaffected.

        A subscription of any tier can still raise a request on the web at
        driver-help.example -- this is about doing it from the tool you are
        already in, with the failing query attached by reference.
        """),

    /**
     * Like 2001 and 7010, this carries a REGISTER action line between the summary and any context.
     */
    SUPPORT_NOT_REGISTERED(7011, "28000",
        "This machine is not registered, so there is no subscription to support.",
        "Run  REGISTER <your subscription id>  in a worksheet on this connection.",
        """
        A support request is raised against a subscription, and this machine has
        no licence token to name one.

        Register the machine and SUPPORT will open.
        """),

    /**
     * This uses 08000 with no slot. The network detail comes as context or a cause, not as a
     * format argument.
     */
    SUPPORT_UNAVAILABLE(7012, "08000",
        "The support service could not be reached.",
        """
        Nothing was sent and nothing you typed has been lost.

        The support service is at Brightfold, not on your Fusion pod, so this is
        about reaching us rather than anything to do with your connection --
        a proxy, or a network that does not allow it.

        Everything else on this connection is unaffected. You can also raise a
        request on the web at driver-help.example.
        """),

    /**
     * This uses the same state, 08006, and the same single slot as FDBC-7002, so the two differ
     * only by number and wording.
     */
    SUPPORT_NO_LISTENER(7013, "08006",
        "The support window could not start a local listener: {0}",
        """
        SUPPORT runs as a small local web server, the same way the query
        worksheet does, and it could not open a loopback port.

        This usually means a security policy or endpoint-protection product is
        blocking loopback listeners. It is the same cause as FDBC-7002 and the
        same conversation with whoever manages the desktop.
        """),

    // =====================================================================
    //  8000s -- operations JDBC has but we do not
    // =====================================================================

    UNSUPPORTED(8001, "0A000",
        "Fusion DB Connect does not support {0}.",
        """
        A JDBC operation this driver does not implement.

        Mostly seen by tools rather than people. If a tool shows you this
        and then carries on, it has found an alternative -- that is how
        JDBC is meant to work.
        """),

    /**
     * {0} names the refused operation, and the read-only reason is fixed text after it. For
     * example, "executeUpdate" gives "Fusion DB Connect does not support executeUpdate. Queries
     * run through...".
     */
    UNSUPPORTED_READ_ONLY(8002, "0A000",
        "Fusion DB Connect does not support {0}. Queries run through a BI Publisher report, which is read only.",
        """
        THIS IS A DESIGN CONSTRAINT, NOT A GAP.

        Queries reach Fusion through a BI Publisher data model. That path
        reads; it has no way to write. No version of this driver will
        support INSERT, UPDATE or DELETE through it.

        To change data in Fusion, use the REST console -- SERVICE -- with
        a PROFESSIONAL licence.
        """),

    /**
     * This is the third 0A000 entry taking one operation name. The forward-only reason follows the
     * slot in the same sentence.
     */
    UNSUPPORTED_FORWARD_ONLY(8003, "0A000",
        "Fusion DB Connect does not support {0}. Results are streamed forward only, so earlier rows are no longer held.",
        """
        THIS IS A DESIGN CONSTRAINT, NOT A GAP.

        Results stream from Fusion and are not buffered, which is what
        lets the driver return millions of rows without exhausting
        memory. The cost is that rows already read are gone.

        If you need to revisit rows, read them into your own structure as
        they arrive, or re-run the query.
        """),

    // =====================================================================
    //  9000s -- command line
    // =====================================================================

    CLI_UNKNOWN_COMMAND(9001, "42000",
        "Unknown command [{0}]. Try  help.",
        """
        The first argument was not a command this tool knows.

        Run  fdbc help  for the list.
        """),

    /**
     * 42000 here covers command-line misuse in the same way as SQL-shape errors. There is no slot,
     * because there is nothing to echo.
     */
    CLI_NOTHING_TO_RUN(9002, "42000",
        "Nothing to run. Use --sql or --sql-file.",
        """
        The query command was given no SQL.

        Either:

            fdbc query --sql "select 1 from dual"
            fdbc query --sql-file myquery.sql
        """),

    /**
     * This is the last constant. It has no action line; the alternatives are only in the detail
     * text, which message() leaves out.
     */
    CLI_LOGIN_NO_TERMINAL(9003, "42000",
        "login is interactive and there is no terminal here.",
        """
        The login command prompts for a password, and there is no
        terminal to prompt on -- output is redirected, or this is running
        from a script or a scheduler.

        Supply the connection details as arguments instead, or set
        FDBC_PASSWORD in the environment.
        """),
    /**
     * The semicolon closes the constant list. Java requires it before any field or method in an
     * enum body, even though no constant follows the last comma.
     */
    ;

    // ---------------------------------------------------------------------

    /** Where the explanations live. The catalogue number is appended. */
    public static final String SITE = "https://www.driver-help.example/errors/";

    /** The prefix that tells a human how to use the number. */
    public static final String LOOKUP_HINT = "LOOKUP ERROR ";

    /**
     * This is unique across the constants: every number from 1001 to 9003 appears once, so
     * BY_NUMBER holds one entry per constant.
     */
    private final int number;
    /**
     * This is always five characters here, and it is passed unchanged as the SQLException
     * SQLState.
     */
    private final String sqlState;
    /**
     * This is a template with "{0}"-style slots. It is only ever read through summary(args), which
     * runs fill over it.
     */
    private final String summary;
    /**
     * This is null for the constants built with the four-argument constructor. With.message tests
     * for null before adding the action line.
     */
    private final String action;
    /**
     * This holds a text block, which keeps a trailing newline because each block's closing quotes
     * sit on their own line. Nothing in With.message reads it.
     */
    private final String detail;

    /**
     * This delegates with a null action, so constants written with only one string after the
     * summary get no action line.
     */
    FdbcError(int number, String sqlState, String summary, String detail) {
        this(number, sqlState, summary, null, detail);
    }

    /**
     * This is the full form, used where a constant lists summary, action and detail. Arguments are
     * stored as given, with no checks.
     */
    FdbcError(int number, String sqlState, String summary, String action, String detail) {
        this.number = number;
        this.sqlState = sqlState;
        this.summary = summary;
        this.action = action;
        this.detail = detail;
    }

    /**
     * This is the bare catalogue number. byCode uses it through BY_NUMBER, and code() prefixes it.
     */
    public int number() { return number; }
    /**
     * Every SQLException built by With carries this value as its SQLState. The vendor code stays
     * 0, because the two-string and three-argument constructors do not set one.
     */
    public String sqlState() { return sqlState; }

    /** {@code FDBC-5011}. */
    public String code() { return "FDBC-" + number; }

    /** The one-line summary, with its arguments filled in. */
    public String summary(Object... args) { return fill(summary, args); }

    /** The thing to do NOW, or null when nothing needs doing first. */
    public String action() { return action; }

    /** The full explanation. */
    public String detail() { return detail; }

    /** The full message, with no extra context. */
    public String message(Object... args) {
        // This goes through a With with null context, so the text matches sql(args) minus the
        // exception wrapper. For example, message() with no arguments on BUCKET_FAILED leaves
        // "{0}" visible.
        return with(null).message(args);
    }

    /** Context quoted from Fusion, labelled as such. */
    public With said(String context) {
        // The label is applied in With.message only when context is non-null and not blank. So
        // said(null) or said("  ") produces the same text as with(null).
        return new With(this, "Fusion said: ", context);
    }

    /** Context appended without a label. */
    public With with(String context) {
        // The empty label means the context follows the blank line directly. With(null) is also
        // the route every no-context method takes.
        return new With(this, "", context);
    }

    /**
     * This is the common case with no context. Format arguments go only into the summary; the
     * action and lookup line are fixed.
     */
    public SQLException sql(Object... args) {
        return with(null).sql(args);
    }

    /**
     * This is like sql(args) but keeps cause as the exception's cause, so chained stack traces
     * survive. The cause's message is not copied into the text.
     */
    public SQLException sqlCaused(Throwable cause, Object... args) {
        return with(null).sqlCaused(cause, args);
    }

    /** The canonical message, plus a line that tells the reader how to get help. */
    public static final class With {
        /**
         * This is the constant whose code, summary, action and state the message is built from.
         */
        private final FdbcError error;
        /**
         * This is either "" or "Fusion said: ". It is printed only when context passes the
         * non-blank test.
         */
        private final String label;
        /**
         * This may be null. The context is trimmed only at print time, so whitespace around stored
         * text never reaches the output.
         */
        private final String context;

        /**
         * This is private, so only FdbcError's own with and said can create one. Every With
         * therefore has a non-null error and label.
         */
        private With(FdbcError error, String label, String context) {
            this.error = error;
            this.label = label;
            this.context = context;
        }

        /**
         * This builds up to four blocks separated by blank lines. For example,
         * BUCKET_FAILED.said(" timeout ").message("bucket 3") gives "FDBC-5011: A bucketed query
         * failed: bucket 3", then "Fusion said: timeout", then "Details: LOOKUP ERROR FDBC-5011 |
         * " followed by SITE and "FDBC-5011".
         */
        public String message(Object... args) {
            // The first line is always the code, a colon and the filled summary, so the FDBC
            // number leads the text of every SQLException built here.
            StringBuilder out = new StringBuilder()
                    .append(error.code()).append(": ").append(error.summary(args));

            // This is skipped for the constants built with the four-argument constructor. Their
            // message has no action block at all, not an empty one.
            if (error.action() != null) {
                out.append("\n\n").append(error.action());
            }
            // isBlank treats whitespace-only context like null, so no stray label appears with
            // nothing after it.
            if (context != null && !context.isBlank()) {
                out.append("\n\n").append(label).append(context.trim());
            }

            // Spell the number out, with where to look it up.
            out.append("\n\nDetails: ")
               .append(LOOKUP_HINT).append(error.code())
               .append(" | ").append(SITE).append(error.code());
            // The lookup line is appended unconditionally, so even a bare message ends with the
            // hint and SITE joined to the code.
            return out.toString();
        }

        /**
         * This uses SQLException(reason, SQLState). The catalogue number appears only inside the
         * reason text, not as the vendor error code.
         */
        public SQLException sql(Object... args) {
            return new SQLException(message(args), error.sqlState());
        }

        /**
         * This takes the same text and state as sql, and adds cause so that getCause() returns it.
         */
        public SQLException sqlCaused(Throwable cause, Object... args) {
            return new SQLException(message(args), error.sqlState(), cause);
        }
    }

    /**
     * Resolve a user's {@code FDBC-5011} (or a bare {@code 5011}) to a code.
     * {@code null} if it is not one of ours.
     */
    public static FdbcError byCode(String text) {
        // This reports null for null input rather than failing.
        if (text == null) return null;
        // This upper-cases with Locale.ROOT so that "fdbc" matches "FDBC" in any default locale.
        // It then strips "FDBC", every "-" and every "#", and trims. For example, "fdbc-5011"
        // becomes "5011" and "#3002" becomes "3002". Because every hyphen goes, "50-11" also
        // becomes "5011".
        String key = text.toUpperCase(Locale.ROOT)
                .replace("FDBC", "").replace("-", "").replace("#", "").trim();
        // The empty check catches input such as "FDBC" or "-" alone, which strips down to nothing
        // and would make parseInt throw. An inner space, as in "50 11", fails the digit test and
        // returns null.
        if (key.isEmpty() || !key.chars().allMatch(Character::isDigit)) return null;
        // A number with no constant, such as 5999, gets null from the map, so unknown and
        // malformed input look the same to the caller.
        return BY_NUMBER.get(Integer.parseInt(key));
    }

    /**
     * LinkedHashMap keeps declaration order, so iteration would list 5016 before 5015. Lookups are
     * by key and are unaffected by that order.
     */
    private static final Map<Integer, FdbcError> BY_NUMBER = new LinkedHashMap<>();
    static {
        // This is filled in a static block because an enum constructor may not touch a
        // non-constant static field. By the time this runs, values() holds every constant.
        for (FdbcError e : values()) BY_NUMBER.put(e.number, e);
    }

    /**
     * This replaces slots by index on the string as it is rebuilt. Argument i fills every "{i}",
     * and any slot without a matching argument stays literal.
     */
    private static String fill(String template, Object... args) {
        // A null or empty array returns the template untouched. A bare null passed to an Object...
        // parameter arrives as the array itself, so sql(null) takes this path.
        if (args == null || args.length == 0) return template;
        // The template itself is never changed. Each pass builds a new String from out.
        String out = template;
        // This loops once per argument, so surplus arguments find no slot and are silently
        // ignored.
        for (int i = 0; i < args.length; i++) {
            // String.valueOf gives "null" for a null argument, so a missing value prints as the
            // word null instead of failing.
            out = out.replace("{" + i + "}", String.valueOf(args[i]));
        }
        // This returns the filled summary. The action and detail are never passed through fill, so
        // any braces in them would print as written.
        return out;
    }
}
