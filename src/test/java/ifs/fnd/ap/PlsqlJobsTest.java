/*
 * Runs the PL/SQL jobs of Server against the test server: queries with bind variables, paging and
 * column selection, blocks with typed IN, OUT and IN_OUT bind variables, a batch of commands sent
 * in one invoke, the NEW, MODIFY and REMOVE base methods with a version check, and the error each
 * kind of failure raises. Each test creates its own Server through server(), and the assertions
 * rely on the customers below C100 starting with C001 and C002.
 */
package ifs.fnd.ap;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

class PlsqlJobsTest extends StandInSupport {

    static final String CUSTOMER_API = "CUSTOMER_API";

    @Test
    void queriesReturnTypedRows() throws Exception {
        Server srv = server();
        // Three rows come back with typed values: TEXT for the id, a number readable as a double,
        // and a TIMESTAMP holding a java.util.Date.
        RecordCollection rows = srv.invokePLSQL("SELECT CUSTOMER_ID, CREDIT_LIMIT, CREATED FROM &AO.CUSTOMER WHERE CUSTOMER_ID < 'C100' ORDER BY CUSTOMER_ID");
        assertEquals(3, rows.size());
        Record first = rows.get(0);
        assertEquals("C001", first.findValue("CUSTOMER_ID"));
        assertEquals(DataType.TEXT, first.find("CUSTOMER_ID").getDataType());
        assertEquals(10000.0, first.find("CREDIT_LIMIT").getDouble());
        assertEquals(DataType.TIMESTAMP, first.find("CREATED").getDataType());
        assertTrue(first.findValue("CREATED") instanceof Date);

        Record bind = new Record();
        bind.add("COUNTRY", "GB");
        // :COUNTRY is bound by name from the attribute COUNTRY of bind.
        rows = srv.invokePLSQL("SELECT NAME FROM CUSTOMER WHERE COUNTRY = :COUNTRY", bind);
        assertEquals(1, rows.size());
        assertEquals("Beta Logistics", rows.get(0).findValue("NAME"));

        // No bind record, and the two 1s limit and offset the result by one row each, so after
        // skipping C001 only C002 is returned.
        rows = srv.invokePLSQL("SELECT CUSTOMER_ID FROM CUSTOMER WHERE CUSTOMER_ID < 'C100' ORDER BY CUSTOMER_ID", null, 1, 1);
        assertEquals(1, rows.size());
        assertEquals("C002", rows.get(0).findValue("CUSTOMER_ID"));

        PlsqlSelectCommand cmd = new PlsqlSelectCommand(srv, "SELECT * FROM CUSTOMER WHERE CUSTOMER_ID < 'C100' ORDER BY CUSTOMER_ID");
        cmd.setSelectColumns("NAME");
        cmd.setRecordType("CUSTOMER");
        cmd.setMaxRows(2);
        cmd.setSkipRows(1);
        // Skip 1 and max 2 give the second and third row; setSelectColumns narrows SELECT * to
        // NAME, so each row has one attribute, and each row gets the record type CUSTOMER.
        rows = cmd.executeQuery();
        assertEquals(2, rows.size());
        assertEquals("CUSTOMER", rows.get(0).getRecordType());
        assertEquals(1, rows.get(0).getAttributes().size());
        assertEquals("Gamma Retail", rows.get(1).findValue("NAME"));

        // A query matching nothing gives an empty collection, not an error.
        assertEquals(0, srv.invokePLSQL("SELECT * FROM CUSTOMER WHERE 1 = 0").size());
    }

    @Test
    void commandReturnsOutBindVariables() throws Exception {
        // The text has no BEGIN or END; the command wraps it, as the next assertion checks.
        PlsqlCommand cmd = new PlsqlCommand(server(), ":TXT := :NAME || '!'; :NUM := :F * 2; :LONGTXT := :NAME; :DEC := :D + 1; "
                + ":STAMP := :TS; :BIN := :B; :ATTRTXT := :ATTR");
        assertTrue(cmd.getCommandText().startsWith("BEGIN ") && cmd.getCommandText().endsWith(" END;"));
        Record bv = cmd.getBindVariables();
        // IN values are sent; OUT and IN_OUT ones are written back into this same Record by
        // execute.
        bv.add("NAME", "Ada").setBindVariableDirection(BindVariableDirection.IN);
        bv.add("F", 1.25).setBindVariableDirection(BindVariableDirection.IN);
        bv.add("D", new BigDecimal("10.5")).setBindVariableDirection(BindVariableDirection.IN);
        Date ts = new Date(1700000000000L);
        bv.add("TS", ts).setBindVariableDirection(BindVariableDirection.IN);
        bv.add("B", new byte[] {1, 2, 3}).setBindVariableDirection(BindVariableDirection.IN);
        Record attr = new Record();
        attr.add("CITY", "Lund");
        bv.addAggregate("ATTR", attr).setBindVariableDirection(BindVariableDirection.IN);
        // The OUT placeholders' values and types set what comes back: text, number, LONG_TEXT,
        // timestamp and binary.
        bv.add("TXT", "").setBindVariableDirection(BindVariableDirection.OUT);
        bv.add("NUM", 0.0).setBindVariableDirection(BindVariableDirection.OUT);
        bv.add("LONGTXT", "", DataType.LONG_TEXT).setBindVariableDirection(BindVariableDirection.OUT);
        // DEC is IN_OUT: its sent value 0 is replaced by D + 1 = 10.5 + 1 = 11.5.
        bv.add("DEC", BigDecimal.ZERO).setBindVariableDirection(BindVariableDirection.IN_OUT);
        bv.add("STAMP", new Date(0)).setBindVariableDirection(BindVariableDirection.OUT);
        bv.add("BIN", new byte[0]).setBindVariableDirection(BindVariableDirection.OUT);
        bv.add("ATTRTXT", "").setBindVariableDirection(BindVariableDirection.OUT);
        cmd.execute();
        assertEquals("Ada!", bv.findValue("TXT"));
        // NUM = F * 2 = 1.25 * 2 = 2.5, read back as text.
        assertEquals("2.5", bv.find("NUM").getString());
        assertEquals("Ada", bv.find("LONGTXT").getString());
        assertEquals("11.5", bv.find("DEC").getString());
        // Timestamps come back as text in the yyyy-MM-dd-HH.mm.ss pattern; SimpleDateFormat uses
        // the JVM's default time zone, so the expected text is made the same way.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").format(ts), bv.find("STAMP").getString());
        assertArrayEquals(new byte[] {1, 2, 3}, bv.find("BIN").getBinary().getData());
        // The aggregate ATTR bound as IN reaches the block as one text of its attribute's name and
        // value, which ATTRTXT returns unchanged.
        assertEquals("CITY\u001fLund\u001e", bv.findValue("ATTRTXT"));
    }

    @Test
    void batchGivesEachCommandItsResults() throws Exception {
        Server srv = server();
        // Commands added to the collection are sent together by execute, yet each keeps its own
        // bind variables and results.
        PlsqlCommandCollection batch = new PlsqlCommandCollection(srv);
        PlsqlCommand count = new PlsqlCommand(srv, ":N := (SELECT COUNT(*) FROM CUSTOMER_TAB WHERE COUNTRY = 'SE')");
        count.getBindVariables().add("N", "").setBindVariableDirection(BindVariableDirection.OUT);
        PlsqlSelectCommand select = new PlsqlSelectCommand(srv, "SELECT NAME FROM CUSTOMER WHERE CUSTOMER_ID = 'C003'");
        PlsqlCommand upper = new PlsqlCommand(srv, ":U := UPPER('x')");
        upper.getBindVariables().add("U", "").setBindVariableDirection(BindVariableDirection.OUT);
        batch.add(count);
        batch.add(select);
        batch.add(upper);
        batch.execute();
        // One invoke for all three commands shows the batch travels as a single call.
        assertEquals(1, srv.getStatistics().getInvokeCount());
        // The count comes back as text because N was declared with a string value.
        assertEquals("1", count.getBindVariables().findValue("N"));
        assertEquals("Gamma Retail", select.getResult().get(0).findValue("NAME"));
        assertEquals("X", upper.getBindVariables().findValue("U"));
    }

    @Test
    void baseMethodsCreateModifyAndRemoveARow() throws Exception {
        Server srv = server();
        srv.setInteractiveMode(false);
        Record rec = new Record("CUSTOMER");
        rec.add("CUSTOMER_ID", "C200");
        rec.add("NAME", "Delta");
        // NEW with DO inserts the row and fills OBJID and OBJVERSION 1 into rec, whose status
        // becomes QUERIED.
        new PlsqlBaseMethodCommand(srv, PlsqlBaseMethodType.NEW, CUSTOMER_API, rec, PlsqlBaseMethodAction.DO).execute();
        assertEquals(RecordStatus.QUERIED, rec.getStatus());
        String objid = rec.find("OBJID").getString();
        assertEquals("1", rec.findValue("OBJVERSION"));
        assertEquals("Delta", name(srv, "C200"));

        // A clone still at OBJVERSION 1, used further down after the row has moved to version 2.
        Record stale = (Record)rec.clone();
        rec.find("NAME").setValue("Delta Two");
        srv.getTrace().setEnabled(true);
        new PlsqlBaseMethodCommand(srv, PlsqlBaseMethodType.MODIFY, CUSTOMER_API, rec, PlsqlBaseMethodAction.DO).execute();
        // The trace shows the update sets only the changed NAME column together with the row
        // version.
        assertTrue(srv.getTrace().getLastOutput().contains("SET \"NAME\" = ?, ROWVERSION"), srv.getTrace().getLastOutput());
        srv.getTrace().setEnabled(false);
        assertEquals("2", rec.findValue("OBJVERSION"));
        assertEquals("Delta Two", name(srv, "C200"));

        stale.find("NAME").setValue("Lost update");
        APException e = assertThrows(APException.class, () ->
                new PlsqlBaseMethodCommand(srv, PlsqlBaseMethodType.MODIFY, CUSTOMER_API, stale, PlsqlBaseMethodAction.DO).execute());
        assertEquals(ErrorType.APPLICATION_EX, e.getErrorType());

        new PlsqlBaseMethodCommand(srv, PlsqlBaseMethodType.REMOVE, CUSTOMER_API, rec, PlsqlBaseMethodAction.DO).execute();
        // REMOVE deletes the row, so a query by the OBJID saved after NEW finds nothing.
        assertEquals(0, srv.invokePLSQL("SELECT * FROM CUSTOMER WHERE OBJID = '" + objid + "'").size());

        assertThrows(IllegalArgumentException.class, () ->
                new PlsqlBaseMethodCommand(srv, PlsqlBaseMethodType.MODIFY, CUSTOMER_API, rec, PlsqlBaseMethodAction.PREPARE));
    }

    @Test
    void stdOpBindVariablesServeACallersOwnCommand() throws Exception {
        Server srv = server();
        Record rec = new Record("CUSTOMER");
        rec.add("CUSTOMER_ID", "C300");
        rec.add("NAME", "Epsilon");
        rec.add("OBJID", "");
        // OBJID and OBJVERSION start empty so the NEW__ call can fill them.
        rec.add("OBJVERSION", "");
        PlsqlCommand cmd = new PlsqlCommand(srv, "&AO.CUSTOMER_API.NEW__(:INFO, :OBJID, :OBJVERSION, :ATTR, 'DO')");
        // Builds from rec the bind variables for a NEW, which the caller's own statement then uses
        // by name.
        Record bv = rec.createLUStdOpBindVars(LUStdOp.NEW);
        cmd.getBindVariables().setAttributes(bv.getAttributes());
        cmd.execute();
        // Copies the returned OBJID and OBJVERSION back into rec, as checked below.
        rec.handleLUStdOpBindVars(LUStdOp.NEW, cmd.getBindVariables());
        assertEquals("1", rec.findValue("OBJVERSION"));
        assertEquals(1, srv.invokePLSQL("SELECT * FROM CUSTOMER WHERE OBJID = '" + rec.findValue("OBJID") + "'").size());
    }

    @Test
    void errorsOfTheJobs() {
        Server srv = server();
        // A statement naming an unknown view fails as a DatabaseException.
        assertThrows(DatabaseException.class, () -> srv.invokePLSQL("SELECT * FROM NO_SUCH_VIEW"));

        ValidationException ve = assertThrows(ValidationException.class,
                () -> srv.invokePLSQL("SELECT * FROM CUSTOMER WHERE COUNTRY = :COUNTRY"));
        assertEquals("COUNTRY", ve.getExtraInfo());

        PlsqlCommand cmd = new PlsqlCommand(srv, "NULL");
        cmd.getBindVariables().add("FLAG", true).setBindVariableDirection(BindVariableDirection.IN);
        // A boolean bind variable is refused by execute, with the variable's name quoted in the
        // message.
        IllegalArgumentException iae = assertThrows(IllegalArgumentException.class, cmd::execute);
        assertTrue(iae.getMessage().contains("'FLAG'"));
    }

    static String name(Server srv, String id) throws APException {
        Record bind = new Record();
        bind.add("ID", id);
        // Binds the id as :ID and returns NAME of the first matching row.
        return (String)srv.invokePLSQL("SELECT NAME FROM CUSTOMER WHERE CUSTOMER_ID = :ID", bind).get(0).findValue("NAME");
    }
}
