package com.evdazo.android.parser.service;

/**
 * One node to add or set through an SPSParser: its path (a name or an XPath), its type ('C' child,
 * 'S' sibling, 'A' attribute) and its text.
 */
public class SPSElementDto {

  private final String path;
  /**
   * Boxed, so it may hold null besides 'C', 'S' or 'A'.
   */
  private final Character type;
  private final String value;

  public SPSElementDto(String path, Character type, String value) {
    this.path = path;
    this.type = type;
    this.value = value;
  }

  public String getPath() {
    return path;
  }

  public Character getType() {
    return type;
  }

  public String getValue() {
    return value;
  }
}
