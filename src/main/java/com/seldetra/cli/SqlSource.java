package com.seldetra.cli;

import com.seldetra.core.sql.Statements;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Where {@code --sql-file} SQL comes from, and the rule that {@code query} runs one statement.
 */
final class SqlSource {

    private SqlSource() {}

    /**
     * The text of a file, or of standard input for {@code -}.
     *
     * <p>A byte order mark says how the text is encoded, and is dropped. Without one the text is
     * read as {@code encoding}, or UTF-8 when none is given.
     */
    static String read(String pathOrDash, String encoding) throws IOException, Args.UsageException {
        final byte[] bytes = "-".equals(pathOrDash)
            ? System.in.readAllBytes()
            : Files.readAllBytes(Path.of(pathOrDash));

        if ( startsWith(bytes, 0xEF, 0xBB, 0xBF) ) return decode(bytes, 3, StandardCharsets.UTF_8);
        if ( startsWith(bytes, 0xFE, 0xFF) ) return decode(bytes, 2, StandardCharsets.UTF_16BE);
        if ( startsWith(bytes, 0xFF, 0xFE) ) return decode(bytes, 2, StandardCharsets.UTF_16LE);

        if ( encoding == null || encoding.isBlank() ) return decode(bytes, 0, StandardCharsets.UTF_8);

        try {
            return decode(bytes, 0, Charset.forName(encoding.trim()));
        } catch (IllegalArgumentException e) {
            throw new Args.UsageException("Unknown --encoding [" + encoding + "]. Try UTF-8, windows-1252 or ISO-8859-1.");
        }
    }

    /**
     * The one statement in {@code raw}, without its closing semicolon; empty when there is none.
     *
     * @throws TooManyStatements when there is more than one
     */
    static String single(String raw) throws TooManyStatements {
        final List<Statements.Span> spans = Statements.all(raw);

        if ( spans.isEmpty() ) return "";
        if ( spans.size() > 1 ) throw new TooManyStatements(spans.size());

        return spans.get(0).sql;
    }

    private static boolean startsWith(byte[] bytes, int... mark) {
        if ( bytes.length < mark.length ) return false;

        for ( int i = 0; i < mark.length; i++ ) {
            if ( (bytes[i] & 0xFF) != mark[i] ) return false;
        }

        return true;
    }

    private static String decode(byte[] bytes, int from, Charset charset) {
        return new String(bytes, from, bytes.length - from, charset);
    }

    /** More than one statement was given to a command that runs one. The message is for the user. */
    static final class TooManyStatements extends Exception {
        private static final long serialVersionUID = 1L;

        TooManyStatements(int count) {
            super("query runs one statement, and this has " + count + ".\n"
                + "Run them one at a time, or open them in  querytool.");
        }
    }
}
