package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

// Reads an on/off switch from a system property; unset means on.
// The no-arg form is the switch for serialising password prompts per protection space.
class BooleanPropertyAction implements PrivilegedAction {

  private final String name;

  BooleanPropertyAction() {
    this("securehttp.auth.serializePrompts");
  }

  BooleanPropertyAction(String name) {
    this.name = name;
  }

  public Object run() {
    // Any value other than "true", in any case, turns the switch off.
    return Boolean.valueOf(System.getProperty(name, "true"));
  }
}
