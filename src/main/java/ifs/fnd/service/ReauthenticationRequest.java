package ifs.fnd.service;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.Item;

/**
 * A server's request, carried by a manual decision, that the caller re-authenticates as an identity.
 */
public class ReauthenticationRequest {
    private String identity;

    public ReauthenticationRequest() {
    }

    public ReauthenticationRequest(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    public void save(Buffer buffer) {
        buffer.addItem("REAUTH_IDENTITY", identity);
    }

    public void load(Buffer buffer) {
        Item item = buffer.findItem("REAUTH_IDENTITY");
        identity = item == null ? null : item.getString();
    }
}
