package com.landerel.airplay.decoder.xml;

import java.util.Vector;

/**
 * The keys of one property list dictionary, in order.
 */
public class AttributeList extends Vector<Attribute> {

  /** The first attribute of that name, or null. */
  public Attribute getAttribute(String name) {
    for (Attribute attribute : this) {
      if (name.equals(attribute.getName())) {
        return attribute;
      }
    }
    return null;
  }
}
