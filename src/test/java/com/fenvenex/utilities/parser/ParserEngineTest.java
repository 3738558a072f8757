package com.fenvenex.utilities.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvenex.utilities.parser.delimited.DelimitedParserEngine;
import com.fenvenex.utilities.parser.delimited.impl.DelimitedSpecification;
import com.fenvenex.utilities.parser.fixed.FixedParserEngine;
import com.fenvenex.utilities.parser.fixed.impl.FixedSpecification;
import com.fenvenex.utilities.parser.table.TableConstants;
import com.fenvenex.utilities.parser.table.absTable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Each kind of source parsed by ParserEngine into tables, and loaded into H2 in Oracle mode. */
class ParserEngineTest {

    private static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    // H2 in Oracle mode stands in for the Oracle database the engines write their SQL for
    private static Connection db(String name) throws Exception {
        return DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=Oracle");
    }

    private static List<String> query(Connection db, String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (ResultSet rs = db.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder line = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    line.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                out.add(line.toString());
            }
        }
        return out;
    }

    private static List<String> cells(absTable table, String column) {
        List<String> out = new ArrayList<>();
        table.getRows().forEach(row -> out.add(String.valueOf(row.get(column))));
        return out;
    }

    @Test
    void jsonArraysBecomeChildTablesAndLoad() throws Exception {
        try (Connection db = db("json")) {
            ParserEngine engine = new ParserEngine(TableConstants.T_JSON, TableConstants.P_LOADDB, db);
            engine.parse(in("{\"items\":[{\"id\":1,\"name\":\"Ann\",\"active\":true},"
                    + "{\"id\":2,\"name\":\"Bob\",\"active\":false}],\"count\":2}"));

            assertEquals(List.of("top", "items"), new ArrayList<>(engine.getTables().keySet()));
            absTable items = engine.getTables().get("items");
            assertEquals(List.of("RI_LOAD_NUM", "RI_RECORD_ID", "id", "RI_PARENT_ID", "name", "active"),
                    new ArrayList<>(items.getColumns().keySet()));
            assertEquals(List.of("Ann", "Bob"), cells(items, "name"));
            assertEquals(List.of("1", "0"), cells(items, "active"));
            assertEquals(List.of("2"), cells(engine.getTables().get("top"), "count"));

            assertEquals(List.of("1|Ann|1|1", "2|Bob|0|1"),
                    query(db, "SELECT ID, NAME, ACTIVE, RI_PARENT_ID FROM ITEMS ORDER BY RI_RECORD_ID"));
            assertEquals(List.of("2"), query(db, "SELECT COUNT FROM TOP"));
        }

        // an object inside an element's object is a table of its own; the element stays one row
        ParserEngine engine = new ParserEngine(TableConstants.T_JSON, TableConstants.P_DATA);
        engine.parse(in("{\"items\":[{\"id\":1,\"addr\":{\"city\":\"Oslo\",\"geo\":{\"lat\":59}},\"name\":\"Ann\"}]}"));
        assertEquals(List.of("Ann"), cells(engine.getTables().get("items"), "name"));
        assertEquals(List.of("59"), cells(engine.getTables().get("items_addr_geo"), "lat"));
    }

    @Test
    void xmlRepeatingElementsBecomeTablesAndLoad() throws Exception {
        try (Connection db = db("xml")) {
            ParserEngine engine = new ParserEngine(TableConstants.T_XML, TableConstants.P_LOADDB, db);
            engine.parse(in("<EMPLOYEES>\n"
                    + "  <EMP>\n    <NAME>Ann</NAME>\n    <ID type=\"number\">7</ID>\n  </EMP>\n"
                    + "  <EMP>\n    <NAME>Bob</NAME>\n    <ID type=\"number\">8</ID>\n  </EMP>\n"
                    + "</EMPLOYEES>\n"));

            absTable emp = engine.getTables().get("EMP");
            assertEquals(List.of("RI_LOAD_NUM", "RI_RECORD_ID", "PC_EMPLOYEES", "NAME", "ID"),
                    new ArrayList<>(emp.getColumns().keySet()));
            assertEquals(TableConstants.C_NUMBER, emp.getColumn("ID").getDataType());
            assertEquals(List.of("Ann", "Bob"), cells(emp, "NAME"));
            assertEquals(List.of("RI_LOAD_NUM", "RI_RECORD_ID"),
                    new ArrayList<>(engine.getTables().get("EMPLOYEES").getColumns().keySet()));

            assertEquals(List.of("Ann|7|1", "Bob|8|1"),
                    query(db, "SELECT NAME, ID, PC_EMPLOYEES FROM EMP ORDER BY RI_RECORD_ID"));
        }
    }

    @Test
    void delimitedColumnsByNumberOrBySpecification() throws Exception {
        try (Connection db = db("delim")) {
            ParserEngine engine = new ParserEngine(TableConstants.T_DELIM, TableConstants.P_LOADDB, db);
            engine.parse(in("Ann,7\nBob,8\n"));

            absTable table = engine.getTables().get("DELIM_TABLE");
            assertEquals(List.of("RI_LOAD_NUM", "RI_RECORD_ID", "COL_1", "COL_2"),
                    new ArrayList<>(table.getColumns().keySet()));
            assertEquals(List.of("Ann", "Bob"), cells(table, "COL_1"));
            assertEquals(List.of("Ann|7", "Bob|8"), query(db, "SELECT COL_1, COL_2 FROM DELIM_TABLE ORDER BY RI_RECORD_ID"));
        }
        try (Connection db = db("delimload")) {
            new ParserEngine(TableConstants.T_DELIM, TableConstants.P_LOADDB_NODATA, db, "load-1").parse(in("Ann,7\n"));
            assertEquals(List.of("load-1|Ann"), query(db, "SELECT RI_LOAD_NUM, COL_1 FROM DELIM_TABLE"));
        }

        DelimitedSpecification spec = new DelimitedSpecification("people");
        spec.addField("name", null, 1, TableConstants.C_STRING, 30);
        spec.addField("age", null, 2, TableConstants.C_NUMBER, -1);
        ParserEngine engine = new ParserEngine(TableConstants.T_DELIM, TableConstants.P_DATA);
        ((DelimitedParserEngine) engine.getEngine()).setSpecification(spec);
        engine.parse(in("Ann,7\nBob,8\n"));

        absTable people = engine.getTables().get("PEOPLE_DEFAULT");
        assertEquals(List.of("RI_LOAD_NUM", "RI_RECORD_ID", "NAME", "AGE"), new ArrayList<>(people.getColumns().keySet()));
        assertEquals(List.of("7", "8"), cells(people, "AGE"));
    }

    @Test
    void fixedWidthBySpecificationLoadsShortLines() throws Exception {
        FixedSpecification spec = new FixedSpecification("emp");
        spec.addField("code", null, 1, TableConstants.C_STRING, 0, 3);
        spec.addField("name", null, 2, TableConstants.C_STRING, 3, 5);
        try (Connection db = db("fixed")) {
            ParserEngine engine = new ParserEngine(TableConstants.T_FIXED, TableConstants.P_LOADDB_NODATA, db);
            ((FixedParserEngine) engine.getEngine()).setSpecification(spec);
            engine.setTrimFields(true);
            // a line shorter than the name field, and a blank line
            engine.parse(in("001Ann  \n002\n\n003Cy   \n"));

            absTable table = engine.getTables().get("EMP_DEFAULT");
            assertEquals(List.of("RI_LOAD_NUM", "RI_RECORD_ID", "CODE", "NAME"), new ArrayList<>(table.getColumns().keySet()));
            assertTrue(table.getRows().isEmpty());
            assertEquals(List.of("001|Ann", "002|null", "003|Cy"),
                    query(db, "SELECT CODE, NAME FROM EMP_DEFAULT ORDER BY RI_RECORD_ID"));
        }
    }

    @Test
    void sqlLoaderControlFileGivesTheTableStructure() throws Exception {
        ParserEngine engine = new ParserEngine(TableConstants.T_SQLLOADER, TableConstants.P_STRUCTURE);
        engine.parse(in("LOAD DATA\nINFILE 'emp.dat'\nAPPEND\nINTO TABLE emp\nFIELDS TERMINATED BY ','\n"
                + "(\n  empno NUMBER,\n  ename CHAR(30),\n  hired DATE \"YYYY-MM-DD\",\n  note\n)\n"));

        absTable emp = engine.getTables().get("EMP");
        assertEquals(List.of("RI_LOAD_NUM", "RI_RECORD_ID", "EMPNO", "ENAME", "HIRED", "NOTE"),
                new ArrayList<>(emp.getColumns().keySet()));
        assertEquals(TableConstants.C_NUMBER, emp.getColumn("EMPNO").getDataType());
        assertEquals(TableConstants.C_DATE, emp.getColumn("HIRED").getDataType());
        assertEquals(TableConstants.C_STRING, emp.getColumn("NOTE").getDataType());
    }
}
