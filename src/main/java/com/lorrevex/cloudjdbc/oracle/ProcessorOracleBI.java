package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.StringSplitter;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.coreutil.uuidGenerator;
import com.lorrevex.cloudjdbc.exceptions.OracleSaasException;
import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.logging.absCcLogging;
import com.lorrevex.cloudjdbc.util.ConnectionBean;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

public class ProcessorOracleBI extends absJdbcProcessor{
	/**
	 * Set only on the chunked path of processQuery; callers watch it with isComplete and then read
	 * the file with getResult.
	 */
	public queryThread thread = null;
	private String queryUUID;
	/**
	 * Records whether the last processQuery call took the chunked path.
	 */
	private boolean l_chunking = false;
	public long usage = 0;
	/**
	 * Reset to false before each chunked run and set to true by queryThread.cancel; runChunker
	 * reads it after each stored chunk.
	 */
	private Boolean stopChunker = false;
	
	public ProcessorOracleBI(boolean _unique) {
		super(_unique);
		
		dbType = "orabi";
	}
	
	public ProcessorOracleBI (ConnectionBean _connectionBean, String _query, boolean _unique) {
		super(_connectionBean, _query, _unique);

		new SaasCatalog(_connectionBean);
		
		dbType = "orabi";
	}
	
	public ProcessorOracleBI (ConnectionBean _connectionBean, String _query, String _requestParms, boolean _unique) {
		super(_connectionBean, _query, _requestParms, _unique);

		new SaasCatalog(_connectionBean);

		dbType = "orabi";
	}
	
	
	public void validate(boolean _rebuild) throws SQLException {
		new SaasGenericQuery(sourceHost).validate(_rebuild);
	}
	
	/**
	 * Returns the result file directly on the plain path, but null on the chunked path, where the
	 * file appears later on thread.
	 */
	public File processQuery() throws SQLException {
		SaasGenericQuery runner = new SaasGenericQuery(sourceHost);
		runner.isVersion2 = true;
		runner.validate(false);
		// Wrapping the query and filtering on rownum<11 caps a restricted run at ten rows.
		if (this.isRestricted) {
			query = "select * from ( " + query + " ) where rownum<11";
		}
		String sql = SqlMap.checkQuery("saas", query);
		
		if (StringUtil.isValid(requestParms)) {
			sql = SqlMap.makeSql(sql, requestParms);
		}
		l_chunking = isChunking(sql);
		
		// The chunk marker is searched in the final SQL, after mapping and parameter substitution.
		if (l_chunking) {
			String uuid = uuidGenerator.getUUID();
			stopChunker = false;
			thread = new queryThread(uuid, sql, runner);
			thread.setDaemon(true);
			thread.start();
			queryUUID = uuid;
		} else {
			try {
				// The SQL is sent base64-encoded with xml as the requested output format.
				return runner.runReport(null, "xml",Base64Util.encode64(sql));
			} catch (IOException e) {
				return makeExceptionFile (e);
			} catch (XMLException e) {
				return makeExceptionFile (e);
			} catch (OracleSaasException e) {
				return makeExceptionFile (e);
			}
		}
		
		
		
		return null;
		
	}

	
	public class queryThread extends Thread {
		
		private Boolean m_keepRunning = true;
		private String uuid;
		private String sql;
		private SaasGenericQuery runner;
		private File fileResult;
		private Boolean m_isRunning = false;

		public queryThread(String _uuid, String sql2, SaasGenericQuery runner2) {
			uuid = _uuid;
			sql = sql2;
			runner = runner2;
		}
		
		public File getResult() {
			return fileResult;
		}
		
		public boolean isComplete () {
			return !isAlive();
		}
		
		/**
		 * Stops the chunk loop through stopChunker; a chunk query already running is not
		 * interrupted and finishes first.
		 */
		public void cancel() {
			this.kill();
			synchronized(m_isRunning) {
				m_isRunning = false;
			}

			synchronized(stopChunker) {
				stopChunker = true;
			}

		}

		/**
		 * kills the instance of this object.
		 */
		public void kill() {
			try {
				synchronized (m_keepRunning) {
					absCcLogging.trace(this,  "CcThread: [" + this.toString() + "] completed.");
					this.threadStop();
					m_keepRunning = false;
				}
			} catch(Exception ex) {
				absCcLogging.error(this, ex);
			}
		}

		/**
		 * Run the thread. from the Thread Library.
		 * 
		 * The is the 'main' for the thread; the work itself is done
		 * in threadMain().
		 */
		public void run() {
			try {
				synchronized (m_keepRunning) {
					m_keepRunning = true;
				}
				absCcLogging.trace(this,  "CcThread: [" + this.toString() + "] started.");
				this.threadMain();
			} catch (Exception ex) {
				absCcLogging.error(this,  ex);
				ex.printStackTrace();
			}
		}
		
		/**
		 * Runs the chunked query and keeps its result file.
		 */
		public void threadMain() {

			try {
				synchronized (m_isRunning) {
					m_isRunning = true;
				}
				// The file stays null until runChunker returns or fails, so getResult should be
				// read only once isComplete is true.
				fileResult = runChunker(sql, runner);
			} catch (Exception e) {
				absCcLogging.error(this,  e);
				// Any failure, including an Error, still leaves a result file, so a finished
				// thread always has a non-null result.
				fileResult = makeExceptionFile(e);
			} catch (Throwable e) {
				absCcLogging.error(this,  e);
				fileResult = makeExceptionFile(e);
			} finally {
				synchronized (m_isRunning) {
					m_isRunning = false;
				}
			}
		}

		/**
		 * This method will be called by kill() before the thread is
		 * actually stopped, it is here in order that the implementing
		 * class can take an immediate 'stop' action.
		 */
		protected void threadStop() {
			
		}

		/**
		 * This tells the 'main' loop to keep running
		 * @return true if running, false otherwise
		 */
		protected boolean keepRunning() {
			try {
				synchronized (m_keepRunning) {
					return m_keepRunning;
				}
			} catch (Exception ex) {
				absCcLogging.error(this,  ex);
				return false;
			}
		}

	}



	
	/**
	 * Returns a fixed 0 with no call to the service; processExecute and processPreparedStatement
	 * likewise return fixed values.
	 */
	public int processUpdate() throws SQLException {
		int ret = 0;
		
		return ret;
	}

	public String processExecute() throws SQLException {
		String sRet = "true";
		
		return sRet;
	}

	public int processPreparedStatement() throws SQLException {
		int ret = 1;
	
		return ret;
	}
	
	private boolean isChunking(String _sql) {
		if (_sql.toUpperCase(Locale.ROOT).contains("/*CHUNK")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns an error rowset file when any * in the SQL is a bare select list, and null when
	 * every * is qualified or part of a comment delimiter.
	 */
	private File validChunkQuery(String _sql) throws IOException {
		File tmpFile = null;
		
		int rc = _sql.indexOf("*", 0);
		while (rc >=0) {

			
			// A * at position 0 has no preceding character to check, so it is rejected outright.
			if (rc==0) {
				tmpFile = FileUtil.createTempFile("error", ".xml");
				FileUtil.writeBytesToFile(tmpFile, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(tmpFile, "<ROW><ERROR>Invalid Chunking Query</ERROR><MESSAGE>A Chunking query cannot use unqualified * select clauses.</MESSAGE></ROW>".getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(tmpFile, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
				return tmpFile;
			} else if (_sql.charAt(rc-1)=='.' || _sql.charAt(rc-1)=='/' || _sql.charAt(rc+1)=='/') {
				rc = _sql.indexOf("*", rc+1);
				continue;
			} else {
				tmpFile = FileUtil.createTempFile("error", ".xml");
				FileUtil.writeBytesToFile(tmpFile, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(tmpFile, "<ROW><ERROR>Invalid Chunking Query</ERROR><MESSAGE>A Chunking query cannot use unqualified * select clauses.</MESSAGE></ROW>".getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(tmpFile, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
				return tmpFile;

			}
		}
		return null;
	}
	
	/**
	 * Validates the SQL, then runs chunk numbers 1, 2, 3 and so on until a chunk comes back empty.
	 * Each chunk's rows are collected and merged into one rowset file.
	 */
	private File runChunker(String _sql, SaasGenericQuery _runner) throws SQLException, IOException {
		_runner.isVersion2 = true;
		validate(false);
		
		File errXmlFile = validChunkQuery(_sql);
		if (errXmlFile!=null) {
			return errXmlFile;
		}
		
		String sql = _sql;
		String rawParams = "";
		int rc = sql.toUpperCase(Locale.ROOT).indexOf("/*CHUNK");
		rawParams = sql.substring(rc);
		rc = rawParams.lastIndexOf("*/");
		rawParams = rawParams.substring("/*CHUNK".length(), rc).trim();
		// Whitespace runs become single colons, so "emp_id  500" becomes "emp_id:500" and splits
		// into the order column and the chunk size.
		rawParams = rawParams.replaceAll("\\s+",":");
		ArrayList<String> params = StringSplitter.split(rawParams, ':');
		
		String chunkSql = 	"SELECT * FROM (";
		rc = sql.toUpperCase(Locale.ROOT).indexOf("SELECT");
		// Rows are grouped by the dense rank of the order column divided by the size and rounded
		// up; with size 500, ranks 1 to 500 give chunk 1 and ranks 501 to 1000 give chunk 2.
		chunkSql +=	"SELECT CEIL((dense_rank() OVER(order by " + params.get(0) + ")) / " + params.get(1) + ") BRIDGE_CHUNK, ";
		// Only the text after the first SELECT is kept and semicolons are removed, so the
		// statement can sit inside the wrapper subquery.
		chunkSql +=	sql.substring(rc+"SELECT".length()).replaceAll(";", "");
		chunkSql +=	" ) WHERE BRIDGE_CHUNK=<<chunk>>";
		
		try {
			int chunk = 0;
			ArrayList<File> files = new ArrayList<File>();
			while (true) {
				 chunk++;
				 
				 File file = null;
				 file = _runner.runReport(null, "xml",Base64Util.encode64(chunkSql.replaceAll("<<chunk>>",  Integer.toString(chunk))));
				 // Only the inner rows are kept, so mergeFiles can wrap all chunks in a single
				 // ROWSET element.
				 File xmlRs = FileUtil.contentBetween("<ROWSET>", "</ROWSET>", file);
				 FileUtil.delete(file);
				 // An extract of 20 bytes or less counts as an empty chunk and ends the loop.
				 if (xmlRs.length()>20) {
					 files.add(xmlRs);
				 } else {
					 break;
				 }

				 // The flag is checked only after a chunk is stored, so a cancel takes effect at
				 // the next chunk boundary.
				 synchronized(stopChunker) {
					if (stopChunker) {						 
						for(File deleteFile : files)
						{
							FileUtil.delete(deleteFile);
						}
						break;
					}
				 }
			}
			
			// Merge the files
			return mergeFiles(files);
			

		} catch (IOException e) {
			return makeExceptionFile (e);
		} catch (XMLException e) {
			return makeExceptionFile (e);
		} catch (OracleSaasException e) {
			return makeExceptionFile (e);
		}
		
	}

	/**
	 * Writes the opening tag, appends each chunk's rows in list order, deletes each chunk file,
	 * then closes the rowset; an empty list gives an empty rowset.
	 */
	private File mergeFiles(ArrayList<File> files) throws IOException {
		File mergedFile = FileUtil.createTempFile("data",".xml");
		FileUtil.writeBytesToFile(mergedFile, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
		for(File f : files)
		{
			FileUtil.mergeFiles(mergedFile,f);
			FileUtil.delete(f);
		}
		FileUtil.appendBytesToFile(mergedFile, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
		return mergedFile;
	}

}
