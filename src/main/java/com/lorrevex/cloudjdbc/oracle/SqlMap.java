/*
 * Prepares SQL before it runs. checkQuery sends "saas" queries to SqlMapSaas and passes every
 * other query through unchanged. makeSql fills the '?' placeholders, in order, with quoted values
 * taken from an XML parameter document.
 */
package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.logging.absCcLogging;
import com.lorrevex.cloudjdbc.xml.Configuration;
import com.lorrevex.cloudjdbc.xml.XMLBuilderUtil;

import java.util.HashMap;

public class SqlMap {

	public static String checkQuery(String sType, String sql) {
		String nsql = sql;
		absCcLogging.debug("CheckQuery", sType + ": " + sql);
		if (sType==null) {
			nsql = sql;
		} else if (sType.equals("saas")) {
			nsql = SqlMapSaas.checkQuery(sql);
		}
		absCcLogging.debug("CheckQuery", sType + ": RETURN : " + nsql);
		return nsql;
	}
	
	/**
	 * Collapses each run of whitespace to one space and trims the ends, so queries that differ
	 * only in layout become equal strings.
	 */
	public static String cleanse(String sql) {
		sql = sql.replaceAll("\\s+", " ").replaceAll("\t", " ").replaceAll("\n", " ").trim();
		return sql;
	}
	
	public static String makeSql(String sql, String requestParms) {
		String nsql = sql;

		absCcLogging.trace(new SqlMap(), "makeSql [" + nsql + "]");

		Configuration root = XMLBuilderUtil.convertToConfig(requestParms);
		Configuration[] arry = root.getChildren();
		
		HashMap <Integer, String> hash = new HashMap<Integer, String>();
		for (Configuration ch : arry) {
			Integer num = ch.getChild("num").getValueAsInteger();
			String val = ch.getChild("value").getValue();
			hash.put(num, val);
		}
		
		// Each num is stored at slot num-1, so the nums must run from 1 to the number of
		// parameters.
		Object [] params = new Object[hash.size()];
		for(Integer key : hash.keySet()) {
			params[key-1] = hash.get(key);
		}
		
		// Substitute each '?' in turn, never searching inside values already inserted
		int from = 0;
		// The search starts after each value just inserted, so a '?' inside a value is never
		// replaced. For "OWNER=? AND T=?" with 1 = A'B and 2 = X, the result is "OWNER='A''B' AND
		// T='X'". Values left over once the '?' marks run out are ignored.
		for (Object val : params) {
			int pos = nsql.indexOf('?', from);
			if (pos < 0) {
				break;
			}
			String sVal = makeVal(val);
			nsql = nsql.substring(0, pos) + sVal + nsql.substring(pos + 1);
			from = pos + sVal.length();
		}

		absCcLogging.trace(new SqlMap(), "makeSql [" + nsql + "]");

		return nsql;
	}

	/**
	 * Strings are wrapped in single quotes with each inner quote doubled; any other value uses its
	 * toString() text.
	 */
	public static String makeVal(Object _val) {
		if (_val instanceof String) {
			return "'" + ((String)_val).replace("'", "''") + "'";
		} else {
			return _val.toString();
		}
	}

}
