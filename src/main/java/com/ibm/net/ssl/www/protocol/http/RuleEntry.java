package com.ibm.net.ssl.www.protocol.http;

// One scheme's parameters together with the header value they were taken from
class RuleEntry {

  KeepAliveHeaderParser parser;

  String rule;

  RuleEntry(KeepAliveHeaderParser parser, String rule) {
    this.parser = parser;
    this.rule = rule;
  }
}
