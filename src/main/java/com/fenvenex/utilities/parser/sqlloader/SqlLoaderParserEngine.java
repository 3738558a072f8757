package com.fenvenex.utilities.parser.sqlloader;

import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.parser.table.absParserEngine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * SQL Loader Parser engine really uses lines.
 *
 */
public class SqlLoaderParserEngine extends absParserEngine {

	/**
	 * The table named by the most recent INTO TABLE line. Parsed column lists are added to it.
	 */
	SqlLoaderTable table = null;

	/**
	 * Constructor
	 * @param parseOption
	 */
	public SqlLoaderParserEngine(int parseOption) {
		super(parseOption);
	}

	/* 
	 * Parse the file - reads it a line at a time.
	 */
	public void parse(InputStream inStream) {
		// Lines are trimmed and upper-cased before matching, so keywords match in any case and
		// table and column names come out upper-case.
		try {
		String line = "";
		line = readLine(inStream).trim().toUpperCase();
		// readLine returns "-1 STOP" at end of stream. A line with that text, in any case, also
		// ends parsing.
		while (! line.equalsIgnoreCase("-1 STOP") ) {
			if (StringUtil.isValid(line) && (! line.startsWith("--")) ) {
				if (line.startsWith("LOAD DATA")) {
					// nothing process yet
				} else if (line.startsWith("INFILE")) {
					
				} else if (line.startsWith("BADFILE")) {
					
				} else if (line.startsWith("DISCARDFILE")) {
					
				} else if (line.startsWith("APPEND")) {
					
				} else if (line.startsWith("INTO TABLE")) {
					String tablename = line.substring("INTO TABLE".length()).trim();
					table = new SqlLoaderTable(tablename.toUpperCase(Locale.ROOT),true);
					tables.put(tablename.toUpperCase(Locale.ROOT), table);
				} else if (line.startsWith("APPEND")) {
					
				} else if (line.startsWith("TRAILING NULLCOLS")) {
					// no op
				} else if (line.startsWith("FIELDS TERMINATED")) {
					// no op
				} else if (line.startsWith("OPTIONALLY ENCLOSED")) {
					// no op
				} else if (line.startsWith("(")) {
					// The column list runs from the opening parenthesis to the end of the stream.
					// Lines are joined with no separator, and the last character, taken as the
					// closing parenthesis, is dropped.
					StringBuilder sb = new StringBuilder(line.substring(1));
					// read the file until STOP
					line = readLine(inStream).trim().toUpperCase();
					while (! line.equalsIgnoreCase("-1 STOP") ) {
						sb.append(line);
						line = readLine(inStream).trim().toUpperCase();
					}
					// need to parse the columns now
					ArrayList<String> parts = StringUtil.split(sb.substring(0, sb.length()-1), ',', false, false, true);
					for (String part : parts) {
						// Each comma-separated part is split on whitespace into name, type and
						// options.
						ArrayList<String> coldef = StringUtil.splitWhitespace(part,true,false,true);
						SqlLoaderColumn col = SqlLoaderColumn.makeColumn(coldef);
						System.out.println(col);
						// Columns that makeColumn rejects are dropped, as are columns read before
						// any INTO TABLE line.
						if (table != null && col != null) {
							table.addColumn(col);
						}
					}
				} 
			}
			line = readLine(inStream).trim().toUpperCase();
		}
		
		} catch (IOException exc) {
			throw new RuntimeException (exc);
		}
	}

	/**
	 * Reads a line from the stream byte by byte, skipping form feeds.
	 * Returns "-1 STOP" at the end of the stream when nothing was read.
	 * @param inStream
	 * @return
	 * @throws IOException
	 */
	private String readLine(InputStream inStream) throws IOException {
		String line = "";
		int ich = 0;
		ich = inStream.read();
		// Reads up to LF (10). A CR before it stays in the line until parse trims it.
		while (ich >= 0 && ich != 10) {
			if (ich == 12) {
				// skip formfeed
			} else {
				byte[] buffer = new byte[1];
				buffer[0] = (byte)ich;
				// Each byte is decoded on its own as US-ASCII, so multi-byte characters do not
				// survive.
				String st = new String(buffer, StandardCharsets.US_ASCII);
				line = line + st;
			}
			ich = inStream.read();
		}
		// A last line without a trailing newline is still returned as read. The sentinel comes
		// only on a later call.
		if (ich == -1) {
			if (! StringUtil.isValid(line)) {
				line = "-1 STOP";
			}
		}
		return line;
	}
}
