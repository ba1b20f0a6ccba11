/*
 * Builds a PL/SQL select command and turns its reply into records. createCommandRecord adds the
 * optional column list, result record type, row limit and row offset to the command record and
 * clears any earlier result. processCommandRecord reads the binary RESULT attribute of the reply
 * as a standard buffer and parses it into a RecordCollection. executeQuery calls execute() and
 * returns whatever result holds afterwards.
 */
package ifs.fnd.ap;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferFormatException;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.buffer.StandardBufferFormatter;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class PlsqlSelectCommand extends PlsqlCommand {

   private String selectColumns;
   private String recordType;

   /**
    * Stays null unless the reply carries a RESULT attribute with a value, so callers of
    * executeQuery or getResult must handle null.
    */
   private RecordCollection result = null;

   /**
    * Values of zero or below mean no limit and no offset, because createCommandRecord adds
    * MAX_ROWS and SKIP_ROWS only when they are above zero.
    */
   private long maxRows = 0;
   private long skipRows = 0;

   public PlsqlSelectCommand() {
      super();
   }

   public PlsqlSelectCommand(Server srv) {
      super(srv);
   }

   public PlsqlSelectCommand(String sql) {
      super(sql);
   }

   public PlsqlSelectCommand(Server srv, String sql) {
      super(srv, sql);
   }

   protected void createCommandRecord(Record cmd) throws APException {
      super.createCommandRecord(cmd);

      if (selectColumns != null) {
         cmd.add("SELECT_COLUMNS",selectColumns, DataType.ALPHA);
      }
      if (recordType != null) {
         cmd.add("RESULT_RECORD_TYPE",recordType, DataType.ALPHA);
      }
      // For example, maxRows 50 and skipRows 100 add MAX_ROWS=50 and SKIP_ROWS=100, while 0 leaves
      // both attributes out.
      if (maxRows > 0) {
         cmd.add("MAX_ROWS", maxRows);
      }
      if (skipRows > 0) {
         cmd.add("SKIP_ROWS", skipRows);
      }

      // Cleared here so that a result from an earlier run is not returned when the new reply has
      // no RESULT.
      result = null;
   }

   public void setRecordType(String recordType) {
      this.recordType = recordType;
   }

   public void setSelectColumns(String selectColumns) {
      this.selectColumns = selectColumns;
   }

   public RecordCollection executeQuery() throws APException {
      execute();
      return result;
   }

   public RecordCollection getResult() {
      return result;
   }

   public long getMaxRows() {
      return maxRows;
   }

   public long getSkipRows() {
      return skipRows;
   }

   protected void processCommandRecord(Record cmd) throws APException {
      super.processCommandRecord(cmd);

      try {
         RecordAttribute ra;
         // A present but empty RESULT is skipped, leaving result null. Parse failures become
         // APException, with FND_EX for format errors and IO_EX for read errors, and the cause is
         // kept.
         if ((ra = cmd.find("RESULT")) != null && ra.hasValue()) {
            Buffer resBuf = new StandardBuffer();
            new StandardBufferFormatter().
                  parse(new ByteArrayInputStream(ra.getBinary().getData()),
                        resBuf);
            result = new RecordCollection();
            result.parseBuffer(resBuf);
         }
      }
      catch (BufferFormatException ex) {
         throw new APException(ex.getMessage(), ErrorType.FND_EX, ex);
      }
      catch (IOException ex) {
         throw new APException(ex.getMessage(), ErrorType.IO_EX, ex);
      }
   }

   public void setMaxRows(long maxRows) {
      this.maxRows = maxRows;
   }

   public void setSkipRows(long skipRows) {
      this.skipRows = skipRows;
   }
}
