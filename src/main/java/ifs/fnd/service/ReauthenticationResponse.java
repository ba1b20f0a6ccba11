/*
 * Carries the identity and password a caller gives back when asked to authenticate again, and
 * copies them into and out of a Buffer under the item names IDENTITY and PASSWORD.
 */
package ifs.fnd.service;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.Item;

/**
 * The caller's answer to a ReauthenticationRequest: an identity and its password.
 */
public class ReauthenticationResponse {
    private String identity;
    private String password;

    public ReauthenticationResponse() {
    }

    public ReauthenticationResponse(String identity, String password) {
        this.identity = identity;
        this.password = password;
    }

    public String getIdentity() {
        return identity;
    }

    public String getPassword() {
        return password;
    }

    public void save(Buffer buffer) {
        buffer.addItem("IDENTITY", identity);
        buffer.addItem("PASSWORD", password);
    }

    /**
     * Each field is read on its own, so an item that is absent sets that field to null rather than
     * failing, and a buffer without either item clears both earlier values.
     */
    public void load(Buffer buffer) {
        Item item = buffer.findItem("IDENTITY");
        identity = item == null ? null : item.getString();
        item = buffer.findItem("PASSWORD");
        password = item == null ? null : item.getString();
    }
}
