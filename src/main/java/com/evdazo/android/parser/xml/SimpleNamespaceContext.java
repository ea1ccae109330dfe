package com.evdazo.android.parser.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Prefix-to-URI bindings for XPath expressions; an unbound prefix gives the empty (no) namespace.
 */
public class SimpleNamespaceContext implements NamespaceContext {

  private final Map<String, String> prefixToUri = new HashMap<>();

  public void bindNamespaceUri(String prefix, String namespaceUri) {
    // A later binding of the same prefix replaces the earlier one; several prefixes may share one
    // URI.
    prefixToUri.put(prefix, namespaceUri);
  }

  @Override
  public String getNamespaceURI(String prefix) {
    // The xml and xmlns prefixes are fixed by the XML namespace rules and answered before the map,
    // so binding them here has no effect.
    if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
      return XMLConstants.XML_NS_URI;
    }
    if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
      return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
    }
    String uri = prefixToUri.get(prefix);
    return uri == null ? XMLConstants.NULL_NS_URI : uri;
  }

  @Override
  public String getPrefix(String namespaceUri) {
    Iterator<String> prefixes = getPrefixes(namespaceUri);
    return prefixes.hasNext() ? prefixes.next() : null;
  }

  @Override
  public Iterator<String> getPrefixes(String namespaceUri) {
    List<String> prefixes = new ArrayList<>();
    // Prefixes come in HashMap order, so with several prefixes for one URI getPrefix returns any
    // one of them.
    for (Map.Entry<String, String> entry : prefixToUri.entrySet()) {
      if (entry.getValue().equals(namespaceUri)) {
        prefixes.add(entry.getKey());
      }
    }
    return prefixes.iterator();
  }
}
