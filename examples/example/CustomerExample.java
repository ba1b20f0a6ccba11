/*
 * Runs one customer through its whole life on the server from the command line. It logs in with
 * the three arguments, then creates a CUSTOMER record, renames it, lists and counts customers,
 * asks the ClientApplication handler who the caller is, and finally removes the customer. The same
 * Record object is passed to NEW, MODIFY and REMOVE, so those commands must run in that order on
 * that one instance. Every call goes through the Server taken from the connection, and the
 * connection is closed at the end.
 */
package example;

import ifs.fnd.ap.BindVariableDirection;
import ifs.fnd.ap.FndClientAccessHandler;
import ifs.fnd.ap.FndServerConnection;
import ifs.fnd.ap.ManualDecisionAnswer;
import ifs.fnd.ap.PlsqlBaseMethodAction;
import ifs.fnd.ap.PlsqlBaseMethodCommand;
import ifs.fnd.ap.PlsqlBaseMethodType;
import ifs.fnd.ap.PlsqlCommand;
import ifs.fnd.ap.Record;
import ifs.fnd.ap.Server;
import ifs.fnd.record.FndAbstractRecord;

/**
 * Example: connects, creates, modifies, lists and removes a CUSTOMER, runs a PL/SQL command
 * and asks the server who the caller is.
 *
 * Usage: CustomerExample connection-string user password
 */
public class CustomerExample {

    /** A view of the record that ClientApplication.IdentifyCurrentUser takes and returns. */
    static class UserView extends FndAbstractRecord {
        UserView() {
            super("USER");
        }
    }

    /** The client access handler of the ClientApplication interface. */
    static class ClientApplicationHandler extends FndClientAccessHandler {
        ClientApplicationHandler() {
            super("ClientApplication");
        }

        Record identifyCurrentUser() throws Exception {
            UserView user = new UserView();
            // The reply is read into the view passed third, so its Record is the one returned; the
            // fresh view passed second is only what is sent.
            invoke("IdentifyCurrentUser", new UserView(), user);
            return user.getRecord();
        }
    }

    public static void main(String[] args) throws Exception {
        // Exit code 2 means wrong arguments and exit code 1 means a cancelled login, so a script
        // can tell the two failures apart.
        if (args.length != 3) {
            System.err.println("usage: CustomerExample connection-string user password");
            System.exit(2);
        }
        FndServerConnection conn = new FndServerConnection();
        conn.setConnectionString(args[0]);
        conn.setCredentials(args[1], args[2]);
        if (!conn.connect()) {
            System.out.println("Login cancelled");
            System.exit(1);
        }
        // Each command below needs this Server, so it only works after connect has returned true.
        Server srv = conn.srv;
        System.out.println("Connected: " + conn.currentUser);

        Record customer = new Record("CUSTOMER");
        // The ID comes from the clock modulo 100000, so it runs from C0 to C99999; for example, a
        // time ending in 12345 gives C12345.
        customer.add("CUSTOMER_ID", "C" + (System.currentTimeMillis() % 100000));
        customer.add("NAME", "Example Customer");
        new PlsqlBaseMethodCommand(srv, PlsqlBaseMethodType.NEW, "CUSTOMER_API", customer, PlsqlBaseMethodAction.DO).execute();
        System.out.println("Created: " + srv.getAllMessages(""));

        // The name is changed in place, so the MODIFY below sends the same record that NEW sent.
        customer.find("NAME").setValue("Example Customer Ltd");
        new PlsqlBaseMethodCommand(srv, PlsqlBaseMethodType.MODIFY, "CUSTOMER_API", customer, PlsqlBaseMethodAction.DO).execute();
        System.out.println("Modified: " + srv.getAllMessages(""));

        System.out.println("Customers:" + srv.invokePLSQL("SELECT CUSTOMER_ID, NAME, COUNTRY, OBJVERSION FROM &AO.CUSTOMER ORDER BY CUSTOMER_ID"));

        PlsqlCommand count = new PlsqlCommand(srv, ":COUNT := (SELECT COUNT(*) FROM &AO.CUSTOMER_TAB)");
        count.getBindVariables().add("COUNT", "").setBindVariableDirection(BindVariableDirection.OUT);
        count.execute();
        System.out.println("Number of customers: " + count.getBindVariables().findValue("COUNT"));

        System.out.println("Current user:" + new ClientApplicationHandler().identifyCurrentUser());

        // The listener answers YES to each decision it receives. It is added only just before the
        // removal, so the earlier commands run without it.
        srv.addManualDecisionListener(decision -> {
            System.out.println("Decision asked: " + decision.getMessage() + " -> YES");
            decision.setAnswer(ManualDecisionAnswer.YES);
        });
        new PlsqlBaseMethodCommand(srv, PlsqlBaseMethodType.REMOVE, "CUSTOMER_API", customer, PlsqlBaseMethodAction.DO).execute();
        System.out.println("Removed: " + srv.getAllMessages(""));

        System.out.println("Statistics:" + srv.getStatistics());
        conn.disconnect();
        System.exit(0);
    }
}
