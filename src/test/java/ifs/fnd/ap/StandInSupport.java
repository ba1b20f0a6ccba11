package ifs.fnd.ap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stub.GatewayStandIn;

/**
 * Starts the gateway stand-in (stubs/) in-process, with user alice/secret, for a test class.
 */
abstract class StandInSupport {
    static final String USER = "alice";
    static final String PASSWORD = "secret";
    static GatewayStandIn gateway;

    @BeforeAll
    static void startGateway() throws Exception {
        gateway = GatewayStandIn.start(0, USER, PASSWORD);
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    static String url() {
        return "http://127.0.0.1:" + gateway.getPort();
    }

    /**
     * A Server as a caller sets one up: connection string and credentials.
     */
    static Server server() {
        Server srv = new Server();
        srv.setConnectionString(url());
        srv.setCredentials(USER, PASSWORD);
        return srv;
    }
}
