/*
 * Registers the driver and opens a headless connection, with the host, user and password taken
 * from the first three command-line arguments. Over that connection it sends a register command
 * built from the fourth and fifth arguments, then closes it. It then opens a second connection
 * with the same properties and prints the rows of a fixed join query.
 */
package com.lorrevex.cloudjdbc;

import com.lorrevex.cloudjdbc.coreutil.StringUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 *  Example class only.
 */
public class DemoHeadless
{
    public static void main(String[] args)
    {
        Connection con = null;
        Connection con2 = null;

        try
        {
            // Class.forName also initializes the class, which runs its static block, so the driver
            // gets registered there as well as here.
            DriverManager.registerDriver((Driver) Class.forName("com.lorrevex.cloudjdbc.LorreVexSaaSDriver").newInstance());

            Properties props = new Properties();

            props.put("user", args[1]);
            // With type headless, connect writes status problems to standard error instead of
            // showing dialogs.
            props.put("type", "headless");
            props.put("password", args[2]);

            con = DriverManager.getConnection("jdbc:twoewes:saas:@" + args[0] + ":443", props);
            con.setAutoCommit(false);

            Statement stmt = con.createStatement();

            stmt.execute("register " + args[3] + " " + args[4]);

            con.close();

            // The same properties are reused, so the second connection is also headless with the
            // same credentials.
            con2 = DriverManager.getConnection("jdbc:twoewes:saas:@" + args[0] + ":443", props);

            con2.setAutoCommit(false);

            PreparedStatement pstmt2 = con2.prepareStatement("SELECT A.PERSON_ID     , B.NAME_TYPE     , B.FIRST_NAME     , B.LAST_NAME   FROM PER_ALL_PEOPLE_F A     , PER_PERSON_NAMES_F B  WHERE A.PERSON_ID=B.PERSON_ID    AND TRUNC(B.EFFECTIVE_END_DATE) > SYSDATE   AND TRUNC(A.EFFECTIVE_END_DATE) > SYSDATE   AND rownum<10");

            ResultSet rset = pstmt2.executeQuery();

            StringUtil.printSQLResultSet(rset);
        }
        catch (Exception ex)
        {
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }
}
