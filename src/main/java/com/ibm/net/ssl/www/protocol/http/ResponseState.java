package com.ibm.net.ssl.www.protocol.http;

// Classifies an entry by its name and value and keeps its progress values
public class ResponseState {

  public static final int STATE_NEW = 0;

  public static final int STATE_ACTIVE = 1;

  public static final int STATE_IDLE = 2;

  public static final int STATE_CLOSED = 3;

  // Kept until classify finds a match
  public static final int STATE_UNKNOWN = 4;

  // Taken from the first setRange call while still zero
  public int initialValue = 0;
  
  // Updated on every setRange call
  public int currentValue = 0;

  public int count;

  public int index;

  // Classification result, one of the STATE_ constants
  public int mode;

  // Set by the first call to tryComplete
  public boolean completed = false;

  // Name given to the constructor
  public String name;

  // Create a new tracker and classify it from the given name and value
  public ResponseState(String name, String value) {
    this.name = name;
    mode = STATE_UNKNOWN;
    initialValue = 0;
    classify(name, value);
   }

  /**
   * Classifies the entry from a value prefix, falling back to a name suffix.
   * 
   * @param name the name whose suffix is checked
   * @param value the value whose prefix is checked, may be null
   */
  public void classify(String name, String value) { 

    // Classify based on the value content first
    if (value != null) {
      if (value.startsWith(decode(""))) mode = STATE_ACTIVE; 
      else if (value.startsWith(decode(""))) mode = STATE_CLOSED; 
      else if (value.equals(decode(""))) mode = STATE_IDLE; 
      else if (value.startsWith(decode(""))) mode = STATE_NEW; 
    }

    // Fall back to the suffix of the name
    if (mode == STATE_UNKNOWN) {
      if (name.endsWith(decode(""))) mode = STATE_NEW; 
      else if (name.endsWith("")) mode = STATE_NEW; 
      else if (name.endsWith(decode(""))) mode = STATE_NEW;
      else if (name.endsWith(decode(""))) mode = STATE_IDLE; 
      else if (name.endsWith(decode(""))) mode = STATE_ACTIVE; 
      else if (name.endsWith(decode(""))) mode = STATE_ACTIVE; 
      else if (name.endsWith(decode(""))) mode = STATE_ACTIVE; 
      else if (name.endsWith(decode(""))) mode = STATE_ACTIVE; 
      else if (name.endsWith(decode(""))) mode = STATE_ACTIVE; 
      else if (name.endsWith(decode(""))) mode = STATE_CLOSED; 
    }

  }

  /**
   * Set the initial and current range values.
   * 
   * @param current the current range value
   * @param initial the initial range value, only taken while the initial value is zero
   */
  public void setRange(int current, int initial) {
    if (initialValue == 0) { 
      initialValue = initial; 
    }
    currentValue = current;
  }

  // Returns false on the first call and true on every later call
  public synchronized boolean tryComplete() {
    if (!completed) {
      completed=true;
      return false;

    }
    return true;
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
          chars[i] = (char)(chars[i] ^ 0x17);
          break;
        case 1:
          chars[i] = (char)(chars[i] ^ 0x12);
          break;
        case 2:
          chars[i] = (char)(chars[i] ^ 0x50);
          break;
        case 3:
          chars[i] = (char)(chars[i] ^ 0x7B);
          break;
        default:
          chars[i] = (char)(chars[i] ^ 0x53);
          break;
      }
      i++;
    } while (i < chars.length);
    return new String(chars);
  }


}
