package com.landerel.airplay.decoder.xml;

import java.util.Vector;

/**
 * One key of a property list: its name, its plist type ("string", "integer", "real", "boolean",
 * "array") and its value as text. An array holds its members in getChildren().
 */
public class Attribute {
  private String name;
  private String type;
  private String value;
  private Vector<Attribute> children;

  public Attribute(String name, String type, String value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public Attribute(String name, String value) {
    this(name, "string", value);
  }

  public Attribute(String name, int value) {
    this(name, "integer", String.valueOf(value));
  }

  public Attribute(String name, float value) {
    this(name, "real", String.valueOf(value));
  }

  public Attribute(String name, boolean value) {
    this(name, "boolean", String.valueOf(value));
  }

  public Attribute(String name, Vector<Attribute> children) {
    this(name, "array", null);
    this.children = children;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getValue() {
    return value;
  }

  public Vector<Attribute> getChildren() {
    return children;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Attribute)) {
      return false;
    }
    Attribute other = (Attribute) o;
    return equal(name, other.name) && equal(value, other.value);
  }

  @Override
  public int hashCode() {
    return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
  }

  private static boolean equal(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }
}
