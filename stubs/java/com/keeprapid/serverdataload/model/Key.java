// Stand-in for the account sync library's key record: what the phone holds of one member's server
// data (member: the profile version, fitness: the newest fitness timestamp downloaded). 0 = nothing
// held yet; a member version the server never gives (-1) asks for the profile again.
package com.keeprapid.serverdataload.model;

public class Key {
    public String id;
    public int member;
    public long fitness;

    @Override
    public String toString() {
        return "Key{" + id + " member=" + member + " fitness=" + fitness + "}";
    }
}
