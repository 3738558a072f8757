package com.seldetra.dialect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** How a SQL client's catalog query becomes Oracle's, and which queries are refused or passed on. */
class QueryMapTest {

    @Test
    void aKnownQueryIsMatchedWhateverItsValuesQuotingAndSpacingAndFilledWithThem() throws Exception {
        assertEquals("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER = 'O''BRIEN' ORDER BY TABLE_NAME",
                QueryMap.translate("select   TABLE_NAME from information_schema.`Tables`\n"
                        + "where cast(TABLE_SCHEMA as binary) = 'O''BRIEN';"));
        assertEquals("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER = 'FUSION' ORDER BY TABLE_NAME",
                QueryMap.translate("-- tables\nSHOW TABLES FROM FUSION"));   // a rule, past a comment line
    }

    @Test
    void anUnansweredCatalogQueryIsRefusedAndAnyOtherPassesUnquoted() throws Exception {
        for (String catalog : new String[] {"select * from information_schema.routines",
                "show grants", "select name from master..sysprocesses", "select * from sysobjects"}) {
            UntranslatedQueryException e = assertThrows(UntranslatedQueryException.class,
                    () -> QueryMap.translate(catalog), catalog);
            assertEquals("0A000", e.getSQLState());
        }
        assertEquals("SELECT X FROM information_schema_copy", QueryMap.translate("SELECT `X` FROM information_schema_copy"));
    }
}
