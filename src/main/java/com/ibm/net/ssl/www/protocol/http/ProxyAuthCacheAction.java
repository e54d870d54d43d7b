package com.ibm.net.ssl.www.protocol.http;

// Switch for passing proxy authentication information of responses to the cached entries.
class ProxyAuthCacheAction extends BooleanPropertyAction {

  ProxyAuthCacheAction() {
    // The system property that holds this switch.
    super("securehttp.auth.proxyCache");
  }
}
