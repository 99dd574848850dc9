/*
 * Mutable record of one server's message, state text and base URL.
 */
package com.me.opmanager.extranet.remote.services.noc;

class ServerMode{

    String message ;
    String state ;
    String url;

    public ServerMode(String message,String state,String url)
    {
        this.state = state;
        this.message = message;
        this.url = url;
    }
}
