/*
 * Holds named parsers in a map kept per thread behind one shared instance, so a name added on one
 * thread resolves only on that thread.
 */
package com.evdazo.android.parser.service;

import java.util.HashMap;
import java.util.Map;

public class SPSParserRepository {

  private static final SPSParserRepository INSTANCE = new SPSParserRepository();

  private ThreadLocal<java.util.Map<String, SPSParser>> parsers = new ThreadLocal<>();

  private SPSParserRepository() {
  }

  public static SPSParserRepository getInstance() {
    return INSTANCE;
  }

  public void add(String name, SPSParser parser) {
    parsers().put(name, parser);
  }

  public SPSParser get(String name) {
    return parsers().get(name);
  }

  public void remove(String name) {
    parsers().remove(name);
  }

  /**
   * Creates the thread's map lazily on first use, so get on a thread that never called add returns
   * null.
   */
  private java.util.Map<String, SPSParser> parsers() {
    if (null == parsers.get()) {
      parsers.set(new java.util.HashMap<>());
    }
    return parsers.get();
  }
}
