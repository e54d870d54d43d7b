package com.ibm.net.ssl.www.protocol.http;

// Switch for passing server authentication information of responses to the cached entries.
class ServerAuthCacheAction extends BooleanPropertyAction {

  ServerAuthCacheAction() {
    // The system property that holds this switch.
    super("securehttp.auth.serverCache");
  }
}
