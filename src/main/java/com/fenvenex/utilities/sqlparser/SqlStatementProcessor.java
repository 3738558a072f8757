/*
 * Runs one SQL statement against a REST service. JSqlParser turns the text into a statement
 * object. A SELECT fetches every table it names, page by page over GET, and filters the rows in
 * memory. INSERT, UPDATE and DELETE become POST, PATCH and DELETE calls, with a JSON body and a
 * resource id taken from the WHERE clause. For a SELECT, parseSelect fills the instance maps and
 * pushes the WHERE tree onto operationStack; loadTableData fills tableData, stackProcessor reduces
 * the stack through ProcessStack and the compare methods, and selectColumns trims the final table.
 * Nothing clears these fields, so a second runStatement on one instance sees the first one's
 * state.
 */
package com.fenvenex.utilities.sqlparser;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;
import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.exception.RestException;
import com.fenvenex.utilities.parser.json.JsonColumn;
import com.fenvenex.utilities.parser.json.JsonRow;
import com.fenvenex.utilities.parser.json.JsonTable;
import com.fenvenex.utilities.parser.rest.impl.RestCallProperties;
import com.fenvenex.utilities.parser.rest.impl.RestParser;
import com.fenvenex.utilities.parser.rest.impl.absRestCredentials;
import com.fenvenex.utilities.parser.table.absColumn;
import com.fenvenex.utilities.parser.table.absParserEngine;
import com.fenvenex.utilities.parser.table.absRow;
import com.fenvenex.utilities.parser.table.absTable;
import com.fenvenex.utilities.sqlparser.operations.SqlOperation;
import com.fenvenex.utilities.sqlparser.operations.SqlResult;
import com.fenvenex.utilities.sqlparser.operations.SqlTableCol;
import com.fenvenex.utilities.sqlparser.operations.SqlValues;
import com.fenvenex.utilities.sqlparser.operations.absSqlOperation;
import com.lorrevex.cloudjdbc.logging.hackLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;

public class SqlStatementProcessor {

	/**
	 * Key of the first FROM table: its alias if it has one, else its name, or "TOP" when the
	 * outermost FROM is a subquery. Unqualified column references are filed under this key.
	 */
	private String maintable = null;
	/**
	 * Tables referenced by FROM and JOIN, keyed by alias when present, else by table name;
	 * insertion order fixes the order in which loadTableData fetches them.
	 */
	private LinkedHashMap<String,SqlStatementTable> fromTables = new LinkedHashMap<>();
	/**
	 * Fully paged row data for each fromTables key, filled by loadTableData and read by the
	 * compare methods through the same keys.
	 */
	private LinkedHashMap<String,absTable> tableData = new LinkedHashMap<>();
	/**
	 * Columns named in SELECT lists, grouped by the table or alias key they resolve to; a "*"
	 * entry means all columns for that key.
	 */
	private LinkedHashMap<String,ArrayList<SqlTableCol>> selectCols = new LinkedHashMap<>();
	/**
	 * Columns referenced in WHERE clauses, grouped like selectCols; executeRestCall adds them to
	 * the requested field list so local filtering has their values.
	 */
	private LinkedHashMap<String,ArrayList<SqlTableCol>> whereCols = new LinkedHashMap<>();
	/**
	 * WHERE tree in prefix order: each operator is pushed before its operands, right operand
	 * before left, so the left operand of the last operator pushed is on top.
	 */
	private Stack<absSqlOperation> operationStack = new Stack<>();
	/**
	 * First row of the "top" table from the most recent GET; executeRestCall sets it and
	 * loadTableData reads its hasMore, offset and limit values to page.
	 */
	private absRow pageRow = null;
	
	/**
	 * @return the fromTables
	 */
	public LinkedHashMap<String,SqlStatementTable> getFromTables() {
		return fromTables;
	}
	
	/**
	 * Parse failures and bad URLs are wrapped in RuntimeException, while SQLException from a REST
	 * error response propagates unchanged. Only SELECT, INSERT, UPDATE and DELETE are dispatched,
	 * so callers must pass one of those four kinds.
	 */
	public absTable runStatement( String sql, String baseUri, absRestCredentials cred ) throws SQLException {		
		hackLog.write( getClass().getSimpleName()+".runStatement: [" + sql + "]" );
		System.out.println( sql );
		absTable parserResult = null;
		
		Statement statement;
		try {
			statement = CCJSqlParserUtil.parse(sql);

			hackLog.write( getClass().getSimpleName()+".runStatement: [" + statement.getClass().getName() + "]" );
			if (statement instanceof PlainSelect) {
				parserResult = processPlainSelect((PlainSelect) statement, baseUri, cred);
			} else if (statement instanceof Insert) {
				parserResult = processInsert((Insert) statement, baseUri, cred);
			} else if (statement instanceof Update ) {
				parserResult = processUpdate((Update) statement, baseUri, cred);
			} else if (statement instanceof Delete ) {
				parserResult = processDelete((Delete) statement, baseUri, cred);
			}
	
		} catch (JSQLParserException e) {
			throw new RuntimeException(e);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		// Paging and bookkeeping fields from the service are removed from the returned column set
		// in both upper and lower case. loadTableData already strips only the upper-case forms.
		parserResult.getColumns().remove("RI_LOAD_NUM");
		parserResult.getColumns().remove("RI_RECORD_ID");
		parserResult.getColumns().remove("COUNT");
		parserResult.getColumns().remove("HASMORE");
		parserResult.getColumns().remove("LIMIT");
		parserResult.getColumns().remove("OFFSET");
		parserResult.getColumns().remove("count");
		parserResult.getColumns().remove("hasMore");
		parserResult.getColumns().remove("limit");
		parserResult.getColumns().remove("offset");

		return parserResult;
	}

	public Stack<absSqlOperation> getOperationStack() {
		return operationStack;
	}
	
	/**
	 * When the WHERE clause produced nothing on operationStack, the main table is returned as
	 * fetched. Otherwise the reduced stack leaves the filtered table on top of the packet's result
	 * stack.
	 */
	private absTable processPlainSelect(PlainSelect select, String baseUri, absRestCredentials cred ) throws MalformedURLException, SQLException {
		parseSelect( select );

		System.out.println( "-------------------------------------------------------" );
		System.out.println( "-TABLES" );
		for( String tableName: fromTables.keySet() ) {
			System.out.println( tableName + " : " + fromTables.get(tableName).getUri() );
			ArrayList<SqlTableCol> cols = selectCols.get( tableName );
			if( cols != null ) {
				for( SqlTableCol col: cols ) {
					System.out.println( "      select: " + col.getColumn() );
				}
			}

			cols = whereCols.get( tableName );
			if( cols != null ) {
				for( SqlTableCol col: cols ) {
					System.out.println( "      where: " + col.getColumn() );
				}
			}
		}

		loadTableData( baseUri, cred );
		if( operationStack.size() == 0 ) return selectColumns( tableData.get(maintable) );
		
		popPacket packet = stackProcessor( null );
		return selectColumns( ((SqlResult)packet.resultStack.pop()).getTableData() );
	}

	/**
	 * Any "*" in any table's select list returns the table untouched. Otherwise columns from all
	 * select lists are kept in list order, and names missing from the table are dropped. Example:
	 * with select lists [a, zz] and table columns {a, b}, the result has only a.
	 */
	private absTable selectColumns( absTable table ) {
		LinkedHashMap<String,absColumn> aSel = new LinkedHashMap<>();
		for( ArrayList<SqlTableCol> aCols : selectCols.values() ) {
			for( SqlTableCol aCol : aCols ) {
				if( "*".equals( aCol.getColumn() ) ) return table;
				if( table.getColumns().containsKey( aCol.getColumn() ) ) aSel.put( aCol.getColumn(), table.getColumn( aCol.getColumn() ) );
			}
		}
		table.setColumns( aSel );
		return table;
	}

	/**
	 * Pairs the i-th listed column with the i-th value. String and integer literals are used, a
	 * parenthesised literal is unwrapped first, and any other expression becomes an empty string.
	 * Every value is written as a JSON string. Example: INSERT INTO t (a,b) VALUES ('x',5) gives
	 * the body { "a":"x" ,"b":"5"}, POSTed to the table's endpoint with no id.
	 */
	private absTable processInsert(Insert insertStatement, String baseUri, absRestCredentials cred) throws MalformedURLException {
		Insert aIS = insertStatement;
		Table aT = aIS.getTable();
		SqlStatementTable aSST = new SqlStatementTable(aT.getName(),null);
		Values aVs = aIS.getValues();
		ExpressionList<Column> aEs = aIS.getColumns();
		String aStr = "{";
		int aIdx = 0;
		for( Column  aI2S : aEs ) {
			String	aTN = aI2S.getColumnName();
			String aVVal = "";
			Object aObj = aVs.getExpressions().get(aIdx);
			if(aObj instanceof Parenthesis ) aObj = ((Parenthesis)aObj).getExpression();
			if(aObj instanceof StringValue ) {
				aVVal = ((StringValue)aObj).getValue();				
			} else if(aObj instanceof LongValue ) {
				aVVal = ((LongValue)aObj).getStringValue();				
			}
			aStr += (aIdx==0?" ":" ,") +  "\"" + aTN + "\":\"" + aVVal + "\"";
			aIdx++;
		}
		aStr += "}";
		System.out.println( aStr );
		return executePostRest( "POST", aSST, aStr, baseUri, cred, null );
	}
	/**
	 * The resource id comes from a WHERE of the form col = literal and is appended to the endpoint
	 * path. Any other WHERE shape leaves the id empty.
	 */
	private absTable processUpdate(Update updateStatement, String baseUri, absRestCredentials cred) throws MalformedURLException {
		Update aIS = updateStatement;
		Table aT = aIS.getTable();
		SqlStatementTable aSST = new SqlStatementTable(aT.getName(),null);
		
		String aResourceId = "";
		Expression aWhx = aIS.getWhere();
		if(aWhx instanceof EqualsTo) {
			EqualsTo aEq = (EqualsTo)aWhx;
			String aVVal = "";
			aResourceId = "";
			
			Expression aReX = aEq.getRightExpression();
			// When the right side is a column, the left column's name becomes the id instead of a
			// value.
			if( aReX instanceof Column ) {
				Column aV = (Column) aEq.getLeftExpression();
				aResourceId += aV.getColumnName();;
			} else if( aReX instanceof StringValue ) {
				StringValue aV = (StringValue) aReX;
				aVVal += aV.getValue();;
				aResourceId += aVVal;
			} else if( aReX instanceof LongValue ) {
				LongValue aV = (LongValue) aReX;
				aVVal += aV.getStringValue();;
				aResourceId += aVVal;
			}			
		}
		
		List<UpdateSet> aList = aIS.getUpdateSets();
		String aStr = "{";
		int aIdx = 0;
		// aIdx counts emitted pairs so only the first pair lacks a comma, while aCIdx tracks the
		// position in the value list. Non-literal values are skipped without a pair. Example: SET
		// a='x', b=7 WHERE id=42 gives { "a":"x" ,"b":"7"}, sent as PATCH to the endpoint plus
		// "/42".
		for( UpdateSet aUS : aList ) {
			int aCIdx = 0;
			ExpressionList<Column> aAI = aUS.getColumns(); 
			ExpressionList<?> aEIX = aUS.getValues();
			for( Column aI2S : aAI ) {
				String	aTN = aI2S.getColumnName();
				String aVVal = "";
				Object aObj = aEIX.get(aCIdx);
				if(aObj instanceof StringValue ) {
					aVVal = ((StringValue)aObj).getValue();
					aStr += (aIdx==0?" ":" ,") +  "\"" + aTN + "\":\"" + aVVal + "\"";
					aIdx++;
				} else if(aObj instanceof LongValue ) {
					aVVal = ((LongValue)aObj).getStringValue();				
					aStr += (aIdx==0?" ":" ,") +  "\"" + aTN + "\":\"" + aVVal + "\"";
					aIdx++;
				}
				aCIdx++;
			}
		}
		aStr += "}";
		System.out.println( aStr );
		return executePostRest( "PATCH", aSST, aStr, baseUri, cred, aResourceId );
	}
	

	/**
	 * Builds the id the same way as processUpdate and sends DELETE with no body.
	 */
	private absTable processDelete(Delete deleteStatement, String baseUri, absRestCredentials cred) throws MalformedURLException {
		Delete aIS = deleteStatement;
		Table aT = aIS.getTable();
		SqlStatementTable aSST = new SqlStatementTable(aT.getName(),null);
				
		String aResourceId = "";
		Expression aWhx = aIS.getWhere();
		if(aWhx instanceof EqualsTo) {
			EqualsTo aEq = (EqualsTo)aWhx;
			String aVVal = "";
			Expression aReX = aEq.getRightExpression();
			if( aReX instanceof Column ) {
				Column aV = (Column) aEq.getLeftExpression();
				aResourceId += aV.getColumnName();
			} else if( aReX instanceof StringValue ) {
				StringValue aV = (StringValue) aReX;
				aResourceId += aV.getValue();
			} else if( aReX instanceof LongValue ) {
				LongValue aV = (LongValue) aReX;
				aResourceId += aV.getStringValue();
			} else {
				// Any other right-hand expression type ends the call with this exception, which
				// runStatement wraps in a RuntimeException.
				throw new MalformedURLException( "Unknown type [" + aEq.getClass().getSimpleName() + "]" );
			}
		}
		
		return executePostRest( "DELETE", aSST, null, baseUri, cred, aResourceId );
	}
	
	/**
	 * Working state for one reduction in stackProcessor: up to two operand slots, one operator
	 * slot, and a stack of results already computed.
	 */
	private class popPacket {
		absSqlOperation left = null;
		absSqlOperation right = null;
		absSqlOperation operation = null;
		
		Stack<absSqlOperation> resultStack = new Stack<>();
		
		public popPacket() {
		}
		
		/**
		 * Results pushed here are the operands for later operators whose own slots stay empty,
		 * such as an AND over two comparisons.
		 */
		public void addResult( absSqlOperation op ) {
			resultStack.push(op);
		}
		
		/**
		 * An empty slot means the operand is an earlier result, so it is taken from resultStack.
		 * Calling getLeft before getRight pops the most recent result as the left operand.
		 */
		public absSqlOperation getLeft() {
			if( left == null ) return resultStack.pop();
			return left;
		}
		
		public absSqlOperation getRight() {
			if( right == null ) return resultStack.pop();
			return right;
		}
		
		public boolean canProcess() {
			if( operation == null ) return false;
			if( left == null ) {
				if( right == null ) return false;
				if( resultStack.isEmpty() ) return false;
				return true;
			}
			
			if( right == null ) {
				if( resultStack.isEmpty() ) return false;
				return true;
			}
			
			return true;
		}
	}

	/**
	 * Pops from operationStack: operators (type 0) fill the operator slot, and other entries fill
	 * left and then right. Recursion carries the same packet until an operator arrives, then
	 * ProcessStack runs and its result goes on resultStack. Example: for a=1 AND b=2 the stack
	 * top-down is a,1,=,b,2,=,and. The first "=" gives R1 and the second gives R2; for "and" both
	 * slots are empty, so getLeft pops R2 and getRight pops R1. The returned packet holds the
	 * final result on top.
	 */
	private popPacket stackProcessor( popPacket packet ) {
		if(packet == null) packet = new popPacket();
		
		while( !operationStack.isEmpty() ) {
			absSqlOperation operation = operationStack.pop();
			if( operation.getOperationType()== 0 ) {
				packet.operation = operation;
			} else {
				if( packet.left == null ) {
					packet.left = operation;
				} else if( packet.right == null ) {
					packet.right = operation;
				}				
			}
			if( packet.operation != null ) {
				// The slots are cleared after each reduction so the next operator starts with
				// empty operands.
				packet.addResult( ProcessStack( packet.getLeft(), packet.getRight(), (SqlOperation) packet.operation ) );
				packet.left = null;
				packet.right = null;
				packet.operation = null;
			} else {
				packet = stackProcessor( packet );
			}
		} 
		return packet;
		
	}


	/**
	 * Records the FROM table, then joins, select columns and WHERE, in that order, so that
	 * maintable is set before unqualified columns are filed. maintable is set only once, so
	 * unqualified columns inside nested selects are filed under the outermost main table.
	 */
	public void parseSelect( PlainSelect select ) {
		FromItem fromItem = select.getFromItem();
		
		if ( fromItem instanceof Table ) {
			Table aTable = (Table)fromItem;
			if(maintable == null) {
				// The alias wins over the table name, so later lookups by this key must use the
				// alias the query gave.
				maintable = aTable.getAlias() != null ? aTable.getAlias().getName() : aTable.getName();
			}

			SqlStatementTable aSST = null;
			if( aTable.getAlias() != null ) {
				aSST = new SqlStatementTable( aTable.getName(), aTable.getAlias().getName() );
				fromTables.put( aTable.getAlias().getName(),aSST );
			} else {
				aSST = new SqlStatementTable( aTable.getName(), null );
				fromTables.put(aTable.getName(), aSST);
			}
		} else if ( fromItem instanceof ParenthesedSelect ) {
			if(maintable == null) {
				// A subquery has no single table name, so the fixed key "TOP" stands for the outer
				// result. The inner select's tables are recorded by the recursive call.
				maintable = "TOP";
			}
			ParenthesedSelect aPSelect = (ParenthesedSelect)fromItem;
			parseSelect( aPSelect.getPlainSelect() );
		}
		
		// Parse Joins
		List<Join> joins = select.getJoins();
		parseJoins( joins );
		
		// Parse Columns
		List<SelectItem<?>> columns = select.getSelectItems();		
		parseColumns( columns );
		
		//Parse Where
		Expression expression = select.getWhere();
		parseWhere( expression );
}
	
	/**
	 * A joined table is keyed by its alias, so joined tables must carry one. A joined subquery is
	 * parsed recursively, which adds its tables, columns and WHERE operations to the shared maps.
	 */
	public void parseJoins( List<Join> joins ) {
		if( joins != null ) {
			for( Join join : joins ) {
				FromItem joinItem = join.getFromItem();
				SqlStatementTable aSST = null;
				if(joinItem instanceof Table ) {
					Table aJoinTable = (Table)joinItem;
					aSST = new SqlStatementTable( aJoinTable.getName(), aJoinTable.getAlias().getName() );
					fromTables.put( aJoinTable.getAlias().getName(),aSST );
					
				} else if(joinItem instanceof ParenthesedSelect ) {				
					ParenthesedSelect aJoinPS = (ParenthesedSelect)joinItem;
					parseSelect( aJoinPS.getPlainSelect() );				
				}
			}
		}
	}
	
	public void parseColumns( List<SelectItem<?>> columns ) {

		if( columns != null ) {
			for( SelectItem<?> col :  columns ) {
				Expression expression = col.getExpression();
				if( expression instanceof AllColumns) {
					// For qualified t.* the first token of the item, the qualifier, is used as the
					// key. A bare * goes to maintable.
					addSelectedColumn( expression instanceof AllTableColumns ? col.getASTNode().jjtGetFirstToken().toString() : maintable, "*" );
				} else if( expression instanceof ParenthesedSelect ) {
					ParenthesedSelect aJoinPS = (ParenthesedSelect)expression;
					parseSelect( aJoinPS.getPlainSelect() );
				} else if( expression instanceof Table ) {
					Table aJoinTable = (Table)expression;
					String aTbName = null;
					if( aJoinTable.getAlias() != null ) {
						aTbName = aJoinTable.getName();
					} else {
						aTbName = aJoinTable.getName();
					}
					
					// The last token of the item is used as the column name, and the table's own
					// name (never its alias) as the key.
					addSelectedColumn( aTbName, col.getASTNode().jjtGetLastToken().toString() );
				} else if( expression instanceof Column ) {
					Column aCol = (Column)expression;
					String aColName = aCol.getColumnName();
					if( aCol.getTable() == null ) {
						addSelectedColumn( maintable, aColName );
					} else {
						// The qualifier text is used as written, so alias-qualified columns land
						// under the alias key that fromTables also uses.
						addSelectedColumn( aCol.getTable().getName(), aColName );
					}
				}
			}
		}		
	}
	
	/**
	 * Pushes the operator first, then recurses into the right operand and then the left. Example:
	 * a = 'x' pushes "=", then values ['x'], then a column result for a. Expression types not
	 * listed here push nothing.
	 */
	public void parseWhere( Expression expression ) {

		if( expression instanceof AndExpression ) {
			operationStack.push( new SqlOperation( "and" ) );
			AndExpression aAnd = (AndExpression)expression;
			parseWhere( aAnd.getRightExpression() );
			parseWhere( aAnd.getLeftExpression() );
		} else if( expression instanceof InExpression ) {
			InExpression aIn = (InExpression)expression;
			if( aIn.isNot() ) {
				operationStack.push( new SqlOperation( "not in" ) );
			} else {
				operationStack.push( new SqlOperation( "in" ) );
			}
			parseWhere( aIn.getRightExpression() );				
			parseWhere( aIn.getLeftExpression() );

		} else if( expression instanceof EqualsTo ) {
			operationStack.push( new SqlOperation( "=" ) );
			EqualsTo aEnt = (EqualsTo)expression;
			parseWhere( aEnt.getRightExpression() );
			parseWhere( aEnt.getLeftExpression() );
		} else if( expression instanceof NotEqualsTo ) {
			operationStack.push( new SqlOperation( "!=" ) );
			NotEqualsTo aEnt = (NotEqualsTo)expression;
			parseWhere( aEnt.getRightExpression() );
			parseWhere( aEnt.getLeftExpression() );
		} else if( expression instanceof ParenthesedSelect ) {
			ParenthesedSelect aPSelect = (ParenthesedSelect)expression;
			PlainSelect aSub = aPSelect.getPlainSelect(); 
			// The subquery's tables and conditions join the shared maps. Its result entry is keyed
			// by the FROM item's text, which for a plain table is its name or "name alias".
			parseSelect( aSub );
			operationStack.push( new SqlResult( aSub.getFromItem().toString(), null ) );
		} else if( expression instanceof Column ) {
			String aColName = ((Column)expression).getColumnName();
			String aTbName = null;
			Column aCol = (Column)expression;
			if( aCol.getTable() == null ) {
				aTbName = maintable;
			} else {
				aTbName = aCol.getTable().getName();
			}
			// Registering the column makes executeRestCall request it even when it is not
			// selected.
			addWhereColumn( aTbName, aColName );
			
			operationStack.push( new SqlResult( aTbName, aColName ) );
		} else if( expression instanceof ParenthesedExpressionList ) {
			ParenthesedExpressionList aSub = (ParenthesedExpressionList)expression; 
    		ArrayList<String> aList = new ArrayList<String>();
    		int aIdx = 1;
    		// Only string and integer literals enter the list; other items in the parenthesised
    		// list are ignored.
    		Iterator i = aSub.iterator();
    		while (i.hasNext()) {
        		Object obj = i.next();
        		if(obj instanceof StringValue ) {
        			StringValue aV = (StringValue)obj;
        			aIdx++;
        			aList.add( aV.getValue() );
        		} else if(obj instanceof LongValue ) {
        			aList.add( ((LongValue)obj).getStringValue() );
        		}
			}			
			operationStack.push( new SqlValues( aList ) );
		} else if( expression instanceof Function ) {
			String aFunc = ((Function)expression).getName();
			String aTbName = null;
			Function ef = (Function) expression;
			List<Expression> aFx = ef.getParameters();
			// Each column argument is registered as a WHERE column carrying the function name and
			// full argument list, and gets its own result entry. Non-column arguments add nothing.
			for( Expression aEx : aFx ) {   
				if( aEx instanceof Column ) {
					if(((Column)aEx).getTable() == null) {
						aTbName = maintable;
					} else {
						aTbName = ((Column)aEx).getTable().getName();
					}
					String aColName = ((Column)aEx).getColumnName();
					SqlTableCol aCol = addWhereColumn( aTbName, aColName );
					aCol.setFunction( aFunc );
					aCol.setFunctionParams( ef.getParameters() );
					operationStack.push( new SqlResult( aTbName, aColName ) );
				}
			}
			
		} else if(expression instanceof LongValue ) {
			LongValue aEx = (LongValue)expression;
			// Integers are stored as text, because the compare methods test row values with equals
			// against these strings.
			operationStack.push( new SqlValues( Long.toString( aEx.getValue() ) ) );
		} else if(expression instanceof StringValue ) {
			StringValue aEx = (StringValue)expression;
			operationStack.push( new SqlValues( aEx.getValue() ) );
		}
		return;
	}

	/**
	 * Columns accumulate under the table-or-alias key, and duplicates are kept. The key is passed
	 * as both the table and the alias of the new entry.
	 */
	private void addSelectedColumn( String tableOrAlias, String column ) {
		ArrayList<SqlTableCol> aAA = selectCols.get( tableOrAlias );
		if( aAA == null ) {
			aAA = new ArrayList<SqlTableCol>();
			selectCols.put( tableOrAlias, aAA );
		}
		aAA.add( new SqlTableCol(tableOrAlias,tableOrAlias,column));
	}

	/**
	 * Returns the new entry so callers such as the function branch of parseWhere can attach extra
	 * details to it.
	 */
	private SqlTableCol addWhereColumn( String tableOrAlias, String column ) {
		ArrayList<SqlTableCol> aAA = whereCols.get( tableOrAlias );
		if( aAA == null ) {
			aAA = new ArrayList<SqlTableCol>();
			whereCols.put( tableOrAlias, aAA );
		}
		SqlTableCol aAdd = new SqlTableCol(tableOrAlias,tableOrAlias,column);  
		aAA.add( aAdd );
		return aAdd;
	}

	/**
	 * Pages each FROM table until the service stops reporting more rows; later pages are appended
	 * to the first page's table. Example: offset "0", limit "200" and hasMore "1" give a next
	 * start of 200; any hasMore other than "1" ends the loop.
	 */
	private void loadTableData( String baseUri, absRestCredentials cred ) throws MalformedURLException, SQLException {
						
		for( String table: fromTables.keySet() ) {
			int aStart = 0;
			absTable aTbl = null;
			while( aStart >= 0 ) {
				absTable aTBX = executeRestCall( table, baseUri, cred, aStart );
				absRow aRX = pageRow;
				// pageRow is the metadata row set by the executeRestCall just above, so it
				// describes this page.
				if( aRX.containsKey( "hasMore" ) && "1".equals(aRX.get( "hasMore" )) ) {
					aStart = Integer.parseInt((String)aRX.get( "offset" )) + Integer.parseInt((String)aRX.get( "limit" ));
					absRow aNRow = aTBX.getRows().get(aTBX.getRows().size()-1);
				} else {
					aStart = -1;
				}
				if( aTbl == null ) {
					aTbl = aTBX;
				} else {
					for( absRow aRow : aTBX.getRows() ) {
						aTbl.addRow(aRow);
					}
				}
			}
			aTbl.getColumns().remove("RI_LOAD_NUM");
			aTbl.getColumns().remove("RI_RECORD_ID");
			aTbl.getColumns().remove("COUNT");
			aTbl.getColumns().remove("HASMORE");
			aTbl.getColumns().remove("LIMIT");
			aTbl.getColumns().remove("OFFSET");
			// Stored under the fromTables key, alias or name, which is the same key the compare
			// methods use.
			tableData.put( table, aTbl );
		}
		return;
	}
	
	/**
	 * Asks only for the selected and WHERE columns of this table, unless "*" was selected.
	 * Example: select a, b with WHERE column c gives fields "a,b,c" and the endpoint
	 * uri?limit=200&offset=0&fields=a,b,c.
	 */
	private absTable executeRestCall( String table, String baseUri, absRestCredentials cred, int start ) throws MalformedURLException, SQLException {
		SqlStatementTable sst = fromTables.get( table );
		String fields = "";
		ArrayList<SqlTableCol> aLst = selectCols.get(table);
		ArrayList<SqlTableCol> aWLst = whereCols.get(table);
		boolean isFirst = true;
		if( aLst != null ) {
			for( SqlTableCol col : aLst ) {
				if( "*".equalsIgnoreCase(col.getColumn()) ) {
					// A "*" anywhere in the select list nulls the field list, so the request
					// carries no fields parameter and every column comes back.
					fields = null;
					break;
				}
				fields +=(isFirst?col.getColumn():","+col.getColumn()); 
				isFirst = false;
			}
		}

		if( StringUtil.isValid( fields ) ) {
			if( aWLst != null ) {
				for( SqlTableCol col : aWLst ) {
					fields += "," + col.getColumn();
				}
			}
		}
			
		String endpoint = null;
		if( StringUtil.isValid( fields ) &&  !"*".equalsIgnoreCase(fields) ) {
			endpoint = sst.getUri()+ "?limit=200" + (StringUtil.isValid( fields )?"&offset=" + start +"&fields=" + fields:"");
		} else {
			endpoint = sst.getUri()+ "?limit=200&offset=" + start;
		}
		
		// Trims one trailing slash so that joining with "/" below yields a single separator.
		if(baseUri.endsWith("/") ) {
			baseUri = baseUri.substring(0,baseUri.length()-1);
		}
		URL url = new URL( baseUri + "/" + endpoint );
		System.out.println( url.toString() );
		RestParser parser = new RestParser( url, cred );
		RestCallProperties params = new RestCallProperties();
		params.put("Accept", "application/json");
		params.put("Content-Type", "application/json");
		absParserEngine engine = parser.makeCall( "GET", params );
		// Rows arrive in the "items" table, and paging metadata in the first row of "top".
		absTable t  = engine.getTables().get("items");
		pageRow = engine.getTables().get("top").getRows().get(0);
		// Without "items", a "top" row carrying the XXERRORXX key marks a service error, and its
		// Message becomes the SQLException text.
		if( t == null ) {
			t = engine.getTables().get("top");
			if( t != null && t.getRows().size() > 0 ) {
				absRow r = t.getRows().get(0);
				if( r.containsKey("XXERRORXX")) {
					String err = (String)r.get("Message");
					hackLog.write( getClass().getSimpleName()+".processUpdate: " + err );
					throw new SQLException( err );
				}
			}
		}
		return t;		
	}

	/**
	 * Trailing slashes are trimmed from both the base and the endpoint before joining, and the id
	 * is appended as a last path segment.
	 */
	private absTable executePostRest( String type, SqlStatementTable sst, String body, String baseUri, absRestCredentials cred, String id ) throws MalformedURLException {
		String endpoint = sst.getUri();
		if(baseUri.endsWith("/") ) {
			baseUri = baseUri.substring(0,baseUri.length()-1);
		}
		if(endpoint.endsWith("/") ) {
			endpoint = endpoint.substring(0,endpoint.length()-1);
		}
		if( StringUtil.isValid(id) ) endpoint += "/" + id;
		URL url = new URL( baseUri + "/" + endpoint );
		System.out.println( url.toString() );
		RestParser parser = new RestParser( url, cred );
		RestCallProperties params = new RestCallProperties();
		params.put("Accept", "application/json");
		params.put("Content-Type", "application/json");
		absParserEngine engine;
		try {
			engine = parser.postCall( type, body, params );

			// Returns the first table, in the engine's key order, whose name is not "links"; it is
			// null when no other table exists.
			Iterator<String> aIt = engine.getTables().keySet().iterator();
			absTable aTable = null;
			while( aIt.hasNext() ) {
				String aName = aIt.next();
				if( "links".equalsIgnoreCase(aName)) continue;
				aTable = engine.getTables().get( aName );
				break;
			}
			return aTable;
		} catch (RestException e) {
		    System.err.println( e.getMessage() );
		    JsonTable aTable = new JsonTable( "Exception", false );
		    aTable.addColumn(new JsonColumn( "Message", false, 0, 1000) );
		    JsonRow aRow = new JsonRow();
		    aRow.put("Message", e.getMessage());
		    aTable.addRow(aRow);
		    return aTable;
		}
	}
	
	
	/**
	 * Chooses a compare method by the pair of operand types. By the casts, 1 is a value list, 2 a
	 * table column and 3 a result. The new result takes its table and column from the column-side
	 * operand, or from the left when both sides share a type. Pairs not listed, such as two value
	 * lists, return null.
	 */
	private absSqlOperation ProcessStack( absSqlOperation left, absSqlOperation right, SqlOperation operation ) {
		SqlResult aResults = null;
		if( left.getOperationType() == 2 && right.getOperationType() == 1 ) {
			aResults = new SqlResult( ((SqlTableCol)left).getTable(),((SqlTableCol)left).getColumn());
			aResults.setTableData( tableValueCompare( (SqlTableCol)left, (SqlValues)right, operation ) );					
		} else if( left.getOperationType() == 1 && right.getOperationType() == 2 ) {
			aResults = new SqlResult( ((SqlTableCol)right).getTable(),((SqlTableCol)right).getColumn());
			aResults.setTableData( tableValueCompare( (SqlTableCol)right, (SqlValues)left, operation ) );					
		} else if( left.getOperationType() == 2 && right.getOperationType() == 3 ) {
			aResults = new SqlResult( ((SqlTableCol)left).getTable(),((SqlTableCol)left).getColumn());
			aResults.setTableData( resultTableCompare( (SqlResult)right, (SqlTableCol)left, operation ) );
		} else if( left.getOperationType() == 3 && right.getOperationType() == 2 ) {
			aResults = new SqlResult( ((SqlTableCol)right).getTable(),((SqlTableCol)right).getColumn());
			aResults.setTableData( resultTableCompare( (SqlResult)left, (SqlTableCol)right, operation ) );
		} else if( left.getOperationType() == 2 && right.getOperationType() == 2 ) {
			aResults = new SqlResult( ((SqlTableCol)left).getTable(),((SqlTableCol)left).getColumn());
			aResults.setTableData( tableTableCompare( (SqlTableCol)left, (SqlTableCol)right, operation ) );
		} else if( left.getOperationType() == 3 && right.getOperationType() == 3 ) {
			aResults = new SqlResult( ((SqlResult)left).getTable(),((SqlResult)left).getColumn() );
			aResults.setTableData( resultResultCompare( (SqlResult)left, (SqlResult)right, operation ) );
		} else if( left.getOperationType() == 3 && right.getOperationType() == 1 ) {
			aResults = new SqlResult( ((SqlResult)left).getTable(),((SqlResult)left).getColumn() );
			aResults.setTableData( resultValueCompare( (SqlResult)left, (SqlValues)right, operation ) );
		} else if( left.getOperationType() == 1 && right.getOperationType() == 3 ) {
			aResults = new SqlResult( ((SqlResult)right).getTable(),((SqlResult)right).getColumn() );
			aResults.setTableData( resultValueCompare( (SqlResult)right, (SqlValues)left, operation ) );
		}

		return aResults;
	}
	
	/**
	 * Looks up select columns by the given key. If that key has none, it searches fromTables for
	 * an entry whose name or alias matches, then looks up by that entry's name.
	 */
	private ArrayList<String> resolveCols( String tbName ) {
		ArrayList<String> aCols = new ArrayList<String>();
		ArrayList<SqlTableCol> aRXColX = selectCols.get(tbName);
		if( aRXColX == null ) {
			for( String fromKey : fromTables.keySet() ) {
				SqlStatementTable aSt = fromTables.get(fromKey);
				if( aSt.name.equalsIgnoreCase(tbName ) || aSt.alias.equalsIgnoreCase( tbName ) ) {
					aRXColX = selectCols.get(aSt.getName());
					break;
				}
			}
		}
		for( SqlTableCol aX : aRXColX ) {
			aCols.add(aX.getColumn());				
		}
		return aCols;
	}

	/**
	 * Copies into left only the keys it lacks, so left's values win on conflicts. left is changed
	 * in place and returned.
	 */
	private absRow mergeValues( absRow left, absRow right ) {
		for( String key : right.keySet() ) {
			if( !left.containsKey( key ) ) {
				left.put(key,right.get(key));
			}
		}
		return left;
	}
	
	/**
	 * The result's table data is filled lazily from tableData by its table key, then reused by
	 * later operators. Example: for "in" with values ['1','2'], a row whose column is "2" is added
	 * once. A value repeated in the list adds the row once per repeat.
	 */
	private absTable resultValueCompare( SqlResult left, SqlValues right, SqlOperation operation ) {
		absTable aResult = left.getTableData();
		if( aResult == null ) {
			left.setTableData(tableData.get(left.getTable()));
			aResult = left.getTableData();
		}
		absTable aTableResults = aResult.duplicate();
		if( "in".equalsIgnoreCase(operation.getOperation())) {
			for (absRow row : aResult.getRows()) {
				for( String aValue :  right.getValues() ) {
					// Uses equals against String, so a row value stored as another type never
					// matches.
					if(row.get(left.getColumn()).equals(aValue) ) {
						aTableResults.addRow(row);
					}
				}
			}							
		} else if( "=".equalsIgnoreCase(operation.getOperation())) {
			for( absRow row : aResult.getRows() ) {
				for( String aValue :  right.getValues() ) {
					if(row.get(left.getColumn()).equals(aValue) ) {
						aTableResults.addRow(row);
					}
				}
			}								
		} else if( "and".equalsIgnoreCase(operation.getOperation())) {
			for( absRow row : aResult.getRows() ) {
				for( String aValue :  right.getValues() ) {
					if(row.get(left.getColumn()).equals(aValue) ) {
						aTableResults.addRow(row);
					}
				}
			}								
		} else if( "not in".equalsIgnoreCase(operation.getOperation())) {
			// For "not in" and "!=", a row is kept only when its column equals none of the values.
			for( absRow row : aResult.getRows() ) {
				boolean ok = true;
				for( String aValue :  right.getValues() ) {
					if(row.get(left.getColumn()).equals(aValue) ) {
						ok = false;
					}
				}
				if( ok ) aTableResults.addRow(row);
			}								

		} else if( "!=".equalsIgnoreCase(operation.getOperation())) {
			for( absRow row : aResult.getRows() ) {
				boolean ok = true;
				for( String aValue :  right.getValues() ) {
					if(row.get(left.getColumn()).equals(aValue) ) {
						ok = false;
					}
				}
				if( ok ) aTableResults.addRow(row);
			}								

		} else if( "and".equalsIgnoreCase(operation.getOperation())) {
		}
		return aTableResults;
	}

	/**
	 * Pairs every left row with every right row whose key column is equal. Each match adds the
	 * left row again and merges the right row's missing fields into it. Example: one left row
	 * matching two right rows appears twice.
	 */
	private absTable tableTableCompare( SqlTableCol left, SqlTableCol right, SqlOperation operation ) {
		absTable ltable = tableData.get(left.getTable());
		absTable rtable = ltable.duplicate();		
		absTable rtable2 = tableData.get(right.getTable());
		if( "in".equalsIgnoreCase(operation.getOperation())) {
			for (absRow lrow : ltable.getRows()) {
				for (absRow rrow : rtable2.getRows()) {
					if(lrow.get(left.getColumn()).equals(rrow.get(right.getColumn())) ) {
						rtable.addRow(lrow);
						lrow = mergeValues( lrow, rrow );
					}
				}
			}							
		} else if( "=".equalsIgnoreCase(operation.getOperation())) {
			for (absRow lrow : ltable.getRows()) {
				for (absRow rrow : rtable2.getRows()) {
					if(lrow.get(left.getColumn()).equals(rrow.get(right.getColumn())) ) {
						rtable.addRow(lrow);
						lrow = mergeValues( lrow, rrow );
					}
				}
			}								
		} else if( "and".equalsIgnoreCase(operation.getOperation())) {
			for (absRow lrow : ltable.getRows()) {
				for (absRow rrow : rtable2.getRows()) {
					if(lrow.get(left.getColumn()).equals(rrow.get(right.getColumn())) ) {
						rtable.addRow(lrow);
						lrow = mergeValues( lrow, rrow );
					}
				}
			}								
		} else if( "not in".equalsIgnoreCase(operation.getOperation())) {
			// For "not in" and "!=", a left row is kept only when no right row has an equal key.
			for (absRow lrow : ltable.getRows()) {
				boolean ok = true;
				for (absRow rrow : rtable2.getRows()) {
					if(lrow.get(left.getColumn()).equals(rrow.get(right.getColumn())) ) {
						ok = false;
					}
				}
				if( ok ) rtable.addRow(lrow);
			}								
		} else if( "!=".equalsIgnoreCase(operation.getOperation())) {
			for (absRow lrow : ltable.getRows()) {
				boolean ok = true;
				for (absRow rrow : rtable2.getRows()) {
					if(lrow.get(left.getColumn()).equals(rrow.get(right.getColumn())) ) {
						ok = false;
					}
				}
				if( ok ) rtable.addRow(lrow);
			}								
		}
		return rtable;
	}

	/**
	 * Both results are filled lazily from tableData. The output schema is extended with the right
	 * side's selected columns, or all its columns when "*" was selected, so merged fields have
	 * matching columns.
	 */
	private absTable resultResultCompare( SqlResult left, SqlResult right, SqlOperation operation ) {
		absTable ltable = left.getTableData();
		if( ltable == null ) {
			left.setTableData(tableData.get(left.getTable()));
			ltable = left.getTableData();
		}
		absTable rtable = ltable.duplicate();		
		absTable rtable2 = right.getTableData();
		if( rtable2 == null ) {
			right.setTableData(tableData.get(right.getTable()));
			rtable2 = right.getTableData();
		}
		
		ArrayList<String> aRXColX = resolveCols(left.getTable() );
		ArrayList<String> aRXColY = resolveCols(right.getTable() );
		for( String aX : aRXColY ) {
			if( aX.equalsIgnoreCase("*") ) {
				for( String aCol: rtable2.getColumns().keySet() ) {
					rtable.addColumn( rtable2.getColumn(aCol) );
				}
			} else if( !rtable.getColumns().containsKey(aX)) {
				rtable.addColumn(rtable2.getColumn(aX).duplicate());
			}
		}
		
		if( "in".equalsIgnoreCase(operation.getOperation())) {
			for (absRow lrow : ltable.getRows()) {
				for (absRow rrow : rtable2.getRows()) {
					Object aLvX = lrow.get(left.getColumn());
					Object aRvX = rrow.get(right.getColumn());
					
					// Rows with a null key on either side are skipped instead of compared.
					if( aLvX != null && aRvX != null ) {
						if( aLvX.equals(aRvX) ) {
								rtable.addRow(lrow);
								lrow = mergeValues( lrow, rrow );
							}
					}
				}
			}							
		} else if( "=".equalsIgnoreCase(operation.getOperation())) {
			for (absRow lrow : ltable.getRows()) {
				for (absRow rrow : rtable2.getRows()) {
					Object aLvX = lrow.get(left.getColumn());
					Object aRvX = rrow.get(right.getColumn());
					
					if( aLvX != null && aRvX != null ) {
						if( aLvX.equals(aRvX) ) {
								rtable.addRow(lrow);
								lrow = mergeValues( lrow, rrow );
							}
					}
				}	
			}								
		} else if( "and".equalsIgnoreCase(operation.getOperation())) {
			// "and" keeps the left rows also present in the right result, as judged by the row
			// list's contains.
			for (absRow lrow : ltable.getRows()) {
				if( rtable2.getRows().contains(lrow) ) {
					rtable.addRow(lrow);
				}
			}								
		} else if( "not in".equalsIgnoreCase(operation.getOperation())) {
			for (absRow lrow : ltable.getRows()) {
				boolean ok = true;
				for (absRow rrow : rtable2.getRows()) {
					if(lrow.get(left.getColumn()).equals(rrow.get(right.getColumn())) ) {
						ok = false;
					}
				}
				if( ok ) rtable.addRow(lrow);
			}								
		} else if( "!=".equalsIgnoreCase(operation.getOperation())) {
			for (absRow lrow : ltable.getRows()) {
				boolean ok = true;
				for (absRow rrow : rtable2.getRows()) {
					if(lrow.get(left.getColumn()).equals(rrow.get(right.getColumn())) ) {
						ok = false;
					}
				}
				if( ok ) rtable.addRow(lrow);
			}								

		}
		return rtable;
	}

	/**
	 * Same matching as tableTableCompare, but the left rows come from a result that may already be
	 * filtered, filled lazily from tableData when empty.
	 */
	private absTable resultTableCompare( SqlResult left, SqlTableCol right, SqlOperation operation ) {
		absTable ltable = left.getTableData();
		if( ltable == null ) {
			left.setTableData(tableData.get(left.getTable()));
			ltable = left.getTableData();
		}
		absTable rtable = ltable.duplicate();		
		absTable rtable2 = tableData.get(right.getTable());
		if( "in".equalsIgnoreCase(operation.getOperation())) {
			for (absRow lrow : ltable.getRows()) {
				for (absRow rrow : rtable2.getRows()) {
					if(lrow.get(left.getColumn()).equals(rrow.get(right.getColumn())) ) {
						rtable.addRow(lrow);
						lrow = mergeValues( lrow, rrow );
					}
				}
			}							
		} else if( "=".equalsIgnoreCase(operation.getOperation())) {
			for (absRow lrow : ltable.getRows()) {
				for (absRow rrow : rtable2.getRows()) {
					if(lrow.get(left.getColumn()).equals(rrow.get(right.getColumn())) ) {
						rtable.addRow(lrow);
						lrow = mergeValues( lrow, rrow );
					}
				}
			}								
		} else if( "and".equalsIgnoreCase(operation.getOperation())) {
			for (absRow lrow : ltable.getRows()) {
				for (absRow rrow : rtable2.getRows()) {
					if(lrow.get(left.getColumn()).equals(rrow.get(right.getColumn())) ) {
						rtable.addRow(lrow);
						lrow = mergeValues( lrow, rrow );
					}
				}
			}								
		} else if( "not in".equalsIgnoreCase(operation.getOperation())) {
			for (absRow lrow : ltable.getRows()) {
				boolean ok = true;
				for (absRow rrow : rtable2.getRows()) {
					if(lrow.get(left.getColumn()).equals(rrow.get(right.getColumn())) ) {
						ok = false;
					}
				}
				if( ok ) rtable.addRow(lrow);
			}								
		} else if( "!=".equalsIgnoreCase(operation.getOperation())) {
			for (absRow lrow : ltable.getRows()) {
				boolean ok = true;
				for (absRow rrow : rtable2.getRows()) {
					if(lrow.get(left.getColumn()).equals(rrow.get(right.getColumn())) ) {
						ok = false;
					}
				}
				if( ok ) rtable.addRow(lrow);
			}								

		}
		return rtable;
	}

	/**
	 * Filters a fetched table against literal values with the same rules as resultValueCompare.
	 * The alias key is the fallback when the table key has no data.
	 */
	private absTable tableValueCompare( SqlTableCol left, SqlValues right, SqlOperation operation ) {
		absTable aResult = tableData.get(left.getTable());
		absTable aTableResults = aResult.duplicate();
		if( aResult == null ) {
			aResult = tableData.get(left.getTableAlias());
		}
		if( "in".equalsIgnoreCase(operation.getOperation())) {
			for (absRow row : aResult.getRows()) {
				for( String aValue :  right.getValues() ) {
					if(row.get(left.getColumn()).equals(aValue) ) {
						aTableResults.addRow(row);
					}
				}
			}							
		} else if( "=".equalsIgnoreCase(operation.getOperation())) {
			for (absRow row : aResult.getRows()) {
				for( String aValue :  right.getValues() ) {
					if(row.get(left.getColumn()).equals(aValue) ) {
						aTableResults.addRow(row);
					}
				}
			}								
		} else if( "and".equalsIgnoreCase(operation.getOperation())) {
			for (absRow row : aResult.getRows()) {
				for( String aValue :  right.getValues() ) {
					if(row.get(left.getColumn()).equals(aValue) ) {
						aTableResults.addRow(row);
					}
				}
			}								
		} else if( "not in".equalsIgnoreCase(operation.getOperation())) {
			for (absRow row : aResult.getRows()) {
				boolean ok = true;
				for( String aValue :  right.getValues() ) {
					if(row.get(left.getColumn()).equals(aValue) ) {
						ok = false;
					}
				}
				if( ok ) aTableResults.addRow(row);
			}								
		} else if( "!=".equalsIgnoreCase(operation.getOperation())) {
			for (absRow row : aResult.getRows()) {
				boolean ok = true;
				for( String aValue :  right.getValues() ) {
					if(row.get(left.getColumn()).equals(aValue) ) {
						ok = false;
					}
				}
				if( ok ) aTableResults.addRow(row);
			}								
		} else if( "and".equalsIgnoreCase(operation.getOperation())) {
		}
		return aTableResults;
	}
}
