/*
 * Splits a command-line array into an optional leading command, named options and leftover
 * positional arguments, checking each option name against a fixed list. parse walks the array
 * once, moving its index by one for flags and positionals and by two for options that take a
 * value; the finished instance is then read through has, flag, get, require and getInt. A repeated
 * option keeps its last value. Unknown names get a suggestion from nearest, which scores every
 * known name by edit distance.
 */
package com.seldetra.cli;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Command line options, {@code --name value}.
 *
 * <p>The first argument is the command unless it starts with {@code --}.  A
 * value is always the next argument, so a value that starts with a dash is
 * accepted.</p>
 */
final class Args {

    /** Short spellings and the option each one stands for. */
    private static final Map<String, String> SHORTS = Map.of(
            "-o", "out");

    /** Options that stand alone.  Everything else takes a value. */
    private static final Set<String> FLAGS = Set.of(
            "no-header", "allow-capped", "bom", "help", "version", "quiet");

    /** Every option name that is accepted. */
    private static final Set<String> KNOWN = Set.of(
            "connection", "host", "url", "user", "password", "password-file",
            "sql", "sql-file", "encoding", "format", "null",
            "out", "max-rows", "id", "name", "idle",
            "no-header", "allow-capped", "bom", "help", "version", "quiet");

    private final String command;
    private final Map<String, String> options = new LinkedHashMap<>();
    /**
     * Holds every name that appeared, flags and valued options alike, so has is true even when the
     * value given was an empty string that get with a default treats as absent.
     */
    private final Set<String> given = new LinkedHashSet<>();
    private final List<String> positional = new ArrayList<>();

    private Args(String command) {
        this.command = command;
    }

    static Args parse(String[] argv) throws UsageException {
        if (argv.length == 0) {
            return new Args(null);
        }

        // A first argument that does not start with two dashes is taken as the command, and
        // scanning then starts at index 1 instead of 0.
        Args args = new Args(argv[0].startsWith("--") ? null : argv[0]);

        int i = args.command == null ? 0 : 1;
        while (i < argv.length) {
            String arg = argv[i];

            String name;
            // Short spellings are looked up before the single-dash checks below, so "-o" maps to
            // out instead of being rejected.
            if (SHORTS.containsKey(arg)) {
                name = SHORTS.get(arg);
            } else if (arg.startsWith("--")) {
                name = arg.substring(2);
            } else if (arg.startsWith("-D")) {
                throw new UsageException("[" + arg + "] is a Java system property, "
                        + "and it has to come BEFORE -jar:"
                        + "\n\n    java " + arg + " -jar LorreVexJdbc.jar ..."
                        + "\n\nAnything after -jar is passed to this tool, not to Java.");
            } else if (arg.length() > 1 && arg.charAt(0) == '-') {
                // A lone "-" has length 1, skips this branch and is kept as a positional argument.
                throw new UsageException("Unknown option [" + arg + "]. "
                        + "Options take two dashes, as in --" + arg.substring(1) + ".");
            } else {
                args.positional.add(arg);
                i++;
                continue;
            }

            if (name.isEmpty()) {
                throw new UsageException("'--' on its own is not an option.");
            }
            if (!KNOWN.contains(name)) {
                throw new UsageException("Unknown option [--" + name + "]."
                        + nearest(name)
                        + "\n\nRun with  help  to see them all.");
            }

            args.given.add(name);

            if (FLAGS.contains(name)) {
                args.options.put(name, "true");
                i++;
                continue;
            }

            // A valued option as the last argument has no value to take, so it is refused rather
            // than read past the end of the array.
            if (i + 1 >= argv.length) {
                throw new UsageException("--" + name + " needs a value.");
            }
            // a value is the next argument, whatever it looks like
            args.options.put(name, argv[i + 1]);
            i += 2;
        }
        return args;
    }

    String command() {
        return command;
    }

    List<String> positional() {
        return positional;
    }

    boolean has(String name) {
        return given.contains(name);
    }

    boolean flag(String name) {
        return "true".equals(this.options.get(name));
    }

    String get(String name) {
        return this.options.get(name);
    }

    String get(String name, String dflt) {
        String v = this.options.get(name);
        // An empty value counts as missing here, so "--format ''" yields the default.
        return v == null || v.isEmpty() ? dflt : v;
    }

    String require(String name) throws UsageException {
        String v = this.options.get(name);
        if (v == null || v.isBlank()) {
            throw new UsageException("--" + name + " is required.");
        }
        return v;
    }

    int getInt(String name, int dflt) throws UsageException {
        String v = this.options.get(name);
        if (v == null || v.isBlank()) {
            return dflt;
        }
        try {
            // A number too large for an int also throws NumberFormatException, so it is reported
            // as the same usage error.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new UsageException("--" + name + " must be a whole number, not [" + v + "].");
        }
    }

    /**
     * Suggests the closest known option, but only when it is at most an edit
     * distance of 2 away; otherwise returns an empty string.
     */
    private static String nearest(String name) {
        String best = null;
        int bestd = Integer.MAX_VALUE;
        for (String known : KNOWN) {
            int d = distance(name, known);
            if (d < bestd) {
                bestd = d;
                best = known;
            }
        }
        // For "hots" against "host", two substitutions give distance 2, so "Did you mean --host?"
        // is offered; at 3 or more nothing is added. On a tie the first name the set yields wins,
        // and Set.of has no fixed iteration order.
        return best != null && bestd <= 2 ? " Did you mean --" + best + "?" : "";
    }

    /** Levenshtein distance, two rows at a time. */
    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                // Takes the cheapest of a match or substitution from the diagonal, a deletion from
                // the row above, and an insertion from the cell to the left.
                cur[j] = Math.min(prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1),
                        Math.min(prev[j] + 1, cur[j - 1] + 1));
            }
            // Swapping the arrays leaves the finished row in prev; when a is empty the loop never
            // runs and the result is b's length.
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }

    /** A usage error.  The message is the whole answer. */
    static final class UsageException extends Exception {
        private static final long serialVersionUID = 1L;

        UsageException(String message) {
            super(message);
        }
    }
}
