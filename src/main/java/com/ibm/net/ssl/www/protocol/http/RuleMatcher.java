package com.ibm.net.ssl.www.protocol.http;

import com.ibm.net.ssl.www.protocol.https.HeaderTable;
import java.util.HashMap;
import java.util.Iterator;

// Picks one rule from the header values stored under a name
public class RuleMatcher {

  // Table holding the header values
  HeaderTable ruleSource;

  // Name whose values are parsed
  String headerName;

  // Pattern picked from the parsed rules
  KeepAliveHeaderParser matchedPattern;

  // Raw header value the picked pattern came from
  String matchedRule;

  // Parsed rules by their first key
  HashMap rulesByName;
   
  public RuleMatcher(String name, HeaderTable headers) {
    ruleSource = headers;
    headerName = name;
    rulesByName = new HashMap(); 
    loadRules();
  } 
   
  // Splits each value into rules; a rule starts at every part without a value
  private void loadRules() {
    Iterator values = ruleSource.valuesOf(headerName);
    while(values.hasNext()) {
      String rule = (String) values.next(); 
      KeepAliveHeaderParser parser = new KeepAliveHeaderParser(rule);
      Iterator iParts = parser.parts();
      int i=0;
      int pos=-1;
      while(iParts.hasNext()) {
        iParts.next();
        String value = parser.valueAt(i);
        if (value == null) {
          if (pos != -1) {
            KeepAliveHeaderParser sub = parser.slice(pos,i);
            String key = sub.keyAt(0);
            rulesByName.put(key,new RuleEntry(sub,rule));
          }
          pos=i;
        }    
        i++;
      }
      if (pos < i) {
        KeepAliveHeaderParser sub = parser.slice(pos,i);
        String key = sub.keyAt(0);
        rulesByName.put(key,new RuleEntry(sub,rule));
      }
    }
    // Look the rules up in a fixed order of preference
    RuleEntry foundRule = (RuleEntry) rulesByName.get(decode(""));
    if (foundRule == null) {
      if (ProxyConfig.isEnabled()) {
        foundRule = (RuleEntry)rulesByName.get(decode(""));
      }
      if (foundRule == null) {
        foundRule = (RuleEntry)rulesByName.get(decode(""));
      }
    }
    if (foundRule != null) {
      matchedPattern = foundRule.parser;
      matchedRule = foundRule.rule;
    }
  }
  
  public KeepAliveHeaderParser getMatchedPattern() {
    return matchedPattern;
  }

  public String getPatternText() {
    return matchedPattern != null
        ? matchedPattern.keyAt(0)
        : null;
  }
  
  public String getMatchedHost() {
    return matchedRule;
  }



  public boolean hasMatch() {
    return matchedPattern != null;
  }
  
  /**
   * XOR string deobfuscation for strings
   */
  private static String decode(String pX) {
    char [] chars = pX.toCharArray();
    int i = 0;
    do {
      switch(i % 5) {
        case 0:
          chars[i] = (char)(chars[i] ^ 0x24);
          break;
        case 1:
          chars[i] = (char)(chars[i] ^ 0x1E);
          break;
        case 2:
          chars[i] = (char)(chars[i] ^ 0x1B);
          break;
        case 3:
          chars[i] = (char)(chars[i] ^ 0x12);
          break;
        default:
          chars[i] = (char)(chars[i] ^ 0x16);
          break;
      }
      i++;
    } while (i < chars.length);
    return new String(chars);
  }

}
