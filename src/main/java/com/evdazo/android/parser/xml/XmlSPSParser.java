/*
 * Wraps a DOM document built from a file, a string or from scratch, and answers XPath reads and
 * writes against a current node. Reads go through getXpathValue, which compiles expressions into a
 * cache shared with every parser that select creates, evaluates them with the context node briefly
 * detached from its parent, and reduces the hit to text. select returns a new parser over the
 * matched nodes, and next moves that parser's current node. Writes through add, addObject and
 * setValue edit the same shared document, which saveTo serializes in full.
 */
package com.evdazo.android.parser.xml;

import android.util.Log;

import com.evdazo.MclEngineProxyHelper;
import com.evdazo.MclEnvironment;
import com.evdazo.MclVariable;
import com.evdazo.android.parser.service.SPSElementDto;
import com.evdazo.android.parser.service.SPSParser;
import com.evdazo.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlSPSParser implements SPSParser {

  private XPath xPath;
  private SimpleNamespaceContext namespaceContext;
  /**
   * Compiled expressions keyed by their source text; a selection parser receives this same map, so
   * an expression compiled by either parser is reused by both.
   */
  private Map<String, XPathExpression> expressionCache;
  /**
   * Position within selectResult; it starts at 0 in a selection and only next() moves it.
   */
  private int selectItemIndex;
  /**
   * Matched nodes of a selection; null for parsers built by the public constructors, which makes
   * next() return false and keeps leading slashes absolute.
   */
  private NodeList selectResult;
  private Document document;
  /**
   * Current context node: the document itself for top-level parsers, one matched node for a
   * selection.
   */
  private Node root;
  /**
   * Output encoding for saveTo; only the constructor that builds a new document sets it, otherwise
   * buildTransformer falls back to UTF-8.
   */
  private String exportEncoding;

  /**
   * Parses the file eagerly; any failure, including a missing file, surfaces as an unchecked
   * RuntimeException naming the path.
   */
  public XmlSPSParser(File file) {
    xPath = XPathFactory.newInstance().newXPath();
    namespaceContext = new SimpleNamespaceContext();
    expressionCache = new HashMap<>();

    try {
      DocumentBuilder builder = getDocumentBuilder();
      document = builder.parse(file);
      root = document;

      xPath.setNamespaceContext(namespaceContext);
    } catch (Exception e) {
      throw new RuntimeException("Cannot parse XML file '" + file.getPath() + "'", e);
    }
  }

  /**
   * Works like the file constructor but parses in-memory text; the error message quotes at most
   * the first 50 characters, so "abc" appears whole while a long payload is cut.
   */
  public XmlSPSParser(String content) {
    xPath = XPathFactory.newInstance().newXPath();
    namespaceContext = new SimpleNamespaceContext();
    expressionCache = new HashMap<>();

    try {
      DocumentBuilder builder = getDocumentBuilder();
      document = builder.parse(new InputSource(new StringReader(content)));
      root = document;

      xPath.setNamespaceContext(namespaceContext);
    } catch (Exception e) {
      throw new RuntimeException("Cannot parse XML content '" + content.substring(0, Math.min(50,
              content.length())) + "...'", e);
    }

  }

  /**
   * Builds an empty document with one root element. A root such as "soap:Envelope" needs "soap" as
   * a key of namespaces. The map must not be null, because each entry is also written as an xmlns
   * attribute and bound in the namespace context for later XPath and addNode calls.
   */
  public XmlSPSParser(String root, String sXmlVersion, String sXmlEncoding, Map<String,
          String> namespaces) {
    xPath = XPathFactory.newInstance().newXPath();
    namespaceContext = new SimpleNamespaceContext();
    expressionCache = new HashMap<>();

    try {
      xPath.setNamespaceContext(namespaceContext);
      /* Create XML document */
      DocumentBuilder builder = getDocumentBuilder();
      document = builder.newDocument();
      document.setXmlVersion(StringUtil.isEmpty(sXmlVersion) ? "1.0" : sXmlVersion);

      /* Create the root element node */
      Element rootElement;
      int iPos = root.indexOf(":");
      if (iPos >= 0) {
        String nsPrefix = root.substring(0, iPos);
        if (!namespaces.containsKey(nsPrefix)) {
          // This exception is caught below and wrapped, so callers see "Cannot create XML
          // document" with this one as the cause.
          throw new RuntimeException("Missing namespace declaration for: " + nsPrefix);
        }
        String localName = root.substring(iPos + 1);
        // The prefixed name is passed whole as the qualified name, so the element serializes with
        // the prefix as given.
        rootElement = document.createElementNS(namespaces.get(nsPrefix), root);
      } else {
        rootElement = document.createElement(root);
      }
      document.appendChild(rootElement);

      /* Register the supplied namespaces */
      for (Map.Entry<String, String> entry : namespaces.entrySet()) {
        rootElement.setAttribute("xmlns:" + entry.getKey(), entry.getValue());
        namespaceContext.bindNamespaceUri(entry.getKey(), entry.getValue());
      }
      // The context stays the document node, not the new element, matching the parsing
      // constructors.
      this.root = document;

      this.exportEncoding = sXmlEncoding;
    } catch (Exception e) {
      throw new RuntimeException("Cannot create XML document", e);
    }
  }

  /**
   * Used only by select, which passes a non-empty result. The first matched node becomes the
   * context, and the namespace context and expression cache are the same objects as the caller's,
   * so setProperty on either parser binds into both.
   */
  private XmlSPSParser(NodeList result, SimpleNamespaceContext namespaceContext, Map<String,
          XPathExpression> expressionCache) {
    xPath = XPathFactory.newInstance().newXPath();
    this.selectResult = result;
    this.selectItemIndex = 0;
    root = result.item(0);
    document = root.getOwnerDocument();
    this.namespaceContext = namespaceContext;
    xPath.setNamespaceContext(namespaceContext);
    this.expressionCache = expressionCache;
  }

  @Override
  public void get(Map<String, MclVariable> variables, MclEnvironment env) {
    // Fills each variable from its XPath key, evaluated against the current node; see
    // executeXpathsAndFillVariables for how misses are reported.
    executeXpathsAndFillVariables(root, variables, env);
  }

  @Override
  public String getValue(String xPath) {
    try {
      // On the whole document, the names are looked up under its element.
      Element element = root == document ? document.getDocumentElement() : (Element) root;
      if (xPath.indexOf(":") > 0) {
        String ns = xPath.substring(0, xPath.indexOf(":"));
        String uri = namespaceContext.getNamespaceURI(ns);
        return element
                .getElementsByTagNameNS(uri, xPath.substring(xPath.indexOf(":") + 1))
                .item(0).getChildNodes().item(0).getNodeValue();
      } else {
        return element.getElementsByTagName(
                xPath.substring(xPath.indexOf(":") + 1))
                .item(0).getChildNodes().item(0).getNodeValue();
      }
    } catch (Exception e) {
      return getXpathValue(root, xPath);
    }
  }

  @Override
  public void getObject(String sXPath, Map<String, MclVariable> variables, MclEnvironment env) {
    try {
      if (!StringUtil.isEmpty(sXPath)) {
        XPathExpression xpathExpression = expressionCache.get(sXPath);
        if (xpathExpression == null) {
          Log.v("MclDroidJava-SPS","put in cache :"+sXPath);
          // reset returns the XPath object to its factory state, so the namespace context is set
          // again before compiling.
          xPath.reset();
          xPath.setNamespaceContext(namespaceContext);
          xpathExpression = xPath.compile(sXPath);
          expressionCache.put(sXPath, xpathExpression);
        }

        /* The current node is temporarily detached from the DOM while the expression is
         * evaluated against it, and put back at its original position afterwards. */
        Node currentNode = root.getParentNode();
        Node rootObject;
        if (currentNode != null) {
          Node nextSib = root.getNextSibling();
          currentNode.removeChild(root);
          rootObject = (Node) xpathExpression.evaluate(root, XPathConstants.NODE);
          // insertBefore with a null next sibling appends, so a node that was the last child is
          // restored as the last child.
          currentNode.insertBefore(root, nextSib);
        } else {
          rootObject = (Node) xpathExpression.evaluate(root, XPathConstants.NODE);
        }

        if (rootObject != null) {
          executeXpathsAndFillVariables(rootObject, variables, env);
        }
      } else {
        executeXpathsAndFillVariables(root, variables, env);
      }
    } catch (XPathExpressionException e) {
      throw new RuntimeException("Cannot execute XPath expression '" + sXPath + "'", e);
    }
  }

  @Override
  public void getAllValues(String xPath, List<String> values) {
    // Appends to the caller's list one string per direct element child of the current node, in
    // document order. For <r><a>x</a><b/><c><d/></c></r> it adds "x", "", "": only a text first
    // child counts. Non-element children, such as whitespace text between elements, add nothing.
    if (root.hasChildNodes()) {
      Node aux = root.getFirstChild();
      do {
        if (aux.getNodeType() == Node.ELEMENT_NODE) {
          Element element = (Element) aux;
          String text = null;
          if (element.hasChildNodes()) {
            Node ndText = element.getFirstChild();
            switch (ndText.getNodeType()) {
              case Node.TEXT_NODE:
              case Node.ATTRIBUTE_NODE:
                text = ndText.getNodeValue();
                break;
            }
          }

          if (text == null) {
            text = "";
          }
          values.add(text);
        }
        aux = aux.getNextSibling();
      } while (aux != null);
    }
  }

  @Override
  public SPSParser select(String sXPath) {
    try {
      XPathExpression xpathExpression = expressionCache.get(sXPath);
      if (xpathExpression == null) {
        xPath.reset();
        xPath.setNamespaceContext(namespaceContext);
        xpathExpression = xPath.compile(sXPath);
        expressionCache.put(sXPath, xpathExpression);
      }

      /* See XmlSPSParser.getObject() for a note about how we temporary remove the current
       * node from the DOM */
      Node currentNode = root.getParentNode();
      NodeList nodeList;
      if (currentNode != null) {
        Node nextSib = root.getNextSibling();
        currentNode.removeChild(root);
        nodeList = (NodeList) xpathExpression.evaluate(root, XPathConstants.NODESET);
        currentNode.insertBefore(root, nextSib);
      } else {
        nodeList = (NodeList) xpathExpression.evaluate(root, XPathConstants.NODESET);
      }

      XmlSPSParser parser = null;
      if (nodeList != null && nodeList.getLength() > 0) {
          parser = new XmlSPSParser(nodeList, namespaceContext, expressionCache);
      }

      return parser;
    } catch (XPathExpressionException e) {
      throw new RuntimeException("Cannot execute XPath expression '" + sXPath + "'", e);
    }
  }

  @Override
  public boolean next() {
    if (selectResult == null) {
      return false;
    }

    selectItemIndex++;
    if (selectItemIndex < selectResult.getLength()) {
      root = selectResult.item(selectItemIndex);
      return true;
    }

    return false;
  }

  /**
   * Adds one node of the given type at the first node the path matches; the hit is cast to
   * Element, so the path must select an element. Unlike getObject, a miss throws instead of being
   * ignored.
   */
  @Override
  public void add(String sXPath, String sNew, Character cType) {
    try {
      // This evaluates through the XPath object directly, without detaching the node or using the
      // cache; in a selection a leading "/" addresses the current node, as in get().
      Element subTree = (Element) xPath.evaluate(inSelection(sXPath), root, XPathConstants.NODE);
      if (subTree == null) {
        throw new RuntimeException("Cannot find node under XPath expression '" + sXPath + "'");
      }
      addNode(subTree, sNew, cType, null);
    } catch (XPathExpressionException e) {
      throw new RuntimeException("Cannot execute XPath expression '" + sXPath + "'", e);
    }
  }

  /**
   * Creates element sNew as a child of the first match, then adds each entry under that new
   * element with its path as name, its type letter and its value. For path "/r", name "item" and
   * entries (a, C, "1") and (id, A, "7"), the result is <r><item id="7"><a>1</a></item></r>.
   */
  @Override
  public void addObject(String sXPath, String sNew, List<SPSElementDto> elements) {
    try {
      Element parent = (Element) xPath.evaluate(inSelection(sXPath), root, XPathConstants.NODE);
      if (parent == null) {
        throw new RuntimeException("Cannot find node under XPath expression '" + sXPath + "'");
      }
      // A null type always maps to a child element, so newNode is never null here.
      Element newNode = addNode(parent, sNew, null, null);

      for (SPSElementDto element : elements) {
        addNode(newNode, element.getPath(), element.getType(), element.getValue());
      }
    } catch (XPathExpressionException e) {
      throw new RuntimeException("Cannot execute XPath expression '" + sXPath + "'", e);
    }
  }

  @Override
  public void setValue(List<SPSElementDto> elements) {
    try {
      for (SPSElementDto element : elements) {
        {
          Node elementNode = (Node) xPath.evaluate(inSelection(element.getPath()), root, XPathConstants.NODE);
          if (elementNode == null) {
            throw new RuntimeException("Cannot find node under XPath expression '" + element.getPath() + "'");
          }
          elementNode.setTextContent(element.getValue() == null ? "" : element.getValue());
        }
      }
    } catch (XPathExpressionException e) {
      throw new RuntimeException("Cannot execute XPath expression", e);
    }
  }

  @Override
  public void saveTo(File file) {
    try {
      File parentDir = file.getParentFile();
      if (parentDir != null) {
        parentDir.mkdirs();
      }

      Transformer transformer = buildTransformer();
      DOMSource source = new DOMSource(document);
      FileOutputStream fos = MclEngineProxyHelper.FileOutputStream(file);
      transformer.transform(source, new StreamResult(fos));
      fos.close();
    } catch (Exception e) {
      throw new RuntimeException("Cannot save XML content to file", e);
    }
  }

  @Override
  public void saveTo(MclVariable variable) {
    try {
      Transformer transformer = buildTransformer();

      DOMSource source = new DOMSource(document);
      StringWriter writer = new StringWriter();
      transformer.transform(source, new StreamResult(writer));

      variable.Set(writer.getBuffer().toString());
    } catch (Exception e) {
      throw new RuntimeException("Cannot save XML content to variable", e);
    }
  }

  @Override
  public void setProperty(String property, String... values) {
    if (!"NAMESPACE".equalsIgnoreCase(property)) {
      throw new RuntimeException("Invalid property '" + property + "' for XML SPS parser");
    }

    for (int i = 0; i + 1 < values.length; i += 2) {
      namespaceContext.bindNamespaceUri(values[i], values[i + 1]);
    }
  }

  /**
   * Namespace awareness lets prefixed names in getValue, addNode and XPath expressions match the
   * namespace URIs stored on the parsed nodes.
   */
  private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setValidating(false);
    // Do not resolve external entities; not every parser implementation supports these features
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      // feature not supported by this parser implementation
    }
    return factory.newDocumentBuilder();
  }

  /**
   * Each map key is the XPath for its variable. Every variable is assigned before any error is
   * reported. A match with text sets the value, while an empty result and a miss both call the
   * no-argument Set. Only a miss marks the error, and error 1 is set in the environment once,
   * after the loop.
   */
  private void executeXpathsAndFillVariables(Node context, Map<String, MclVariable> variables,
                                             MclEnvironment env) {
    boolean error = false;
    for (Map.Entry<String, MclVariable> variableEntry : variables.entrySet()) {
      MclVariable variable = variableEntry.getValue();

      String xPathValue = getXpathValue(context, variableEntry.getKey());
      if (xPathValue != null) {
        if (xPathValue.isEmpty()) {
          variable.Set();
        } else {
          variable.Set(xPathValue);
        }
      } else {
        variable.Set();
        error = true;
      }
    }

    if (error) {
      env.SetError(1, "");
    }
  }

  /**
   * In a selection the current node is the root of its paths: a leading "/" is dropped, as
   * getXpathValue() does for the reads.
   */
  private String inSelection(String sXPath) {
    return selectResult != null && sXPath.startsWith("/") ? sXPath.substring(1) : sXPath;
  }

  /**
   * Strips a leading "/" when reading from a node other than the current one or inside a
   * selection, so "/name" is read relative to context. An empty path then becomes "text()", so "/"
   * inside a selection reads the node's own text. The cache key is the path after this rewriting.
   */
  private String getXpathValue(Node context, String sXPath) {
    try {
      if (sXPath.startsWith("/") && (context != root || selectResult != null)) {
        sXPath = sXPath.substring(1);
      }
      if (StringUtil.isEmpty(sXPath)) {
        sXPath = "text()";
      }
      XPathExpression xpathExpression = expressionCache.get(sXPath);
      if (xpathExpression == null) {
        xPath.reset();
        xPath.setNamespaceContext(namespaceContext);
        xpathExpression = xPath.compile(sXPath);
        expressionCache.put(sXPath, xpathExpression);
      }

      /* See XmlSPSParser.getObject() for a note about how we temporary remove the current
       * node from the DOM */
      Node currentNode = context.getParentNode();
      Node er;
      if (currentNode != null) {
        Node nextSib = context.getNextSibling();
        currentNode.removeChild(context);
        er = (Node) xpathExpression.evaluate(context, XPathConstants.NODE);
        currentNode.insertBefore(context, nextSib);
      } else {
        er = (Node) xpathExpression.evaluate(context, XPathConstants.NODE);
      }

      // An element with children is reduced to its first child. So <a>x<b/></a> gives "x", but
      // <a><b>x</b></a> gives "" because the first child is an element. Text and attribute nodes
      // give their value, any other match gives "", and no match gives null, which
      // executeXpathsAndFillVariables counts as a miss.
      if (er != null) {
        short type = er.getNodeType();
        if ((type == Node.ELEMENT_NODE) && (er.hasChildNodes())) {
          er = er.getFirstChild();
          type = er.getNodeType();
        }
        switch (type) {
          case Node.TEXT_NODE:
          case Node.ATTRIBUTE_NODE:
            return er.getNodeValue();
          default:
            return "";
        }
      }

      return null;
    } catch (XPathExpressionException e) {
      throw new RuntimeException("Cannot execute XPath expression '" + sXPath + "'", e);
    }
  }

  /**
   * Adds a child element, a sibling element or an attribute named by path to the given parent.
   *
   * @param parent element the new node is added to or next to.
   * @param path   name of the new node, optionally with a namespace prefix.
   * @param type   type of the new node ('A', 'C' or 'S').
   * @param value  text of the new node, may be null.
   * @return Element the newly created element, or null when an attribute was set.
   */
  private Element addNode(Element parent, String path, Character type, String value) {

    // Retrieve the namespace associated with the given node name, if available
    int colonIndex = path.indexOf(":");
    boolean bHasNamespace = false;
    String sNamespaceUri = "";
    // Only the prefix is used: the full prefixed path is passed as the qualified name, and the URI
    // comes from bindings made by the creating constructor or setProperty.
    if (colonIndex >= 0) {
      String namespacePrefix = path.substring(0, colonIndex);
      String localPart = path.substring(colonIndex + 1);
      sNamespaceUri = namespaceContext.getNamespaceURI(namespacePrefix);
      bHasNamespace = true;
    }

    switch (getNewElementType(type)) {
      case CHILD:
        Node node;
        if (bHasNamespace) {
          node = document.createElementNS(sNamespaceUri, path);
        } else {
          node = document.createElement(path);
        }

        if (value != null) {
          node.setTextContent(value);
        }

        parent.appendChild(node);

        return (Element) node;
      case SIBLING:
        if (bHasNamespace) {
          node = document.createElementNS(sNamespaceUri, path);
        } else {
          node = document.createElement(path);
        }

        if (value != null) {
          node.setTextContent(value);
        }

        Node newNode = node;
        // The new element goes right after parent; a null next sibling makes insertBefore append
        // it as the last child of parent's parent.
        parent.getParentNode().insertBefore(newNode, parent.getNextSibling());

        return (Element) newNode;
      case ATTRIBUTE:
        if (bHasNamespace) {
          // An attribute is created even with no value, holding an empty string.
          parent.setAttributeNS(sNamespaceUri, path, value == null ? "" : value);
        } else {
          parent.setAttribute(path, value == null ? "" : value);
        }
        return null;
      default:
        return null;
    }
  }

  private Transformer buildTransformer() throws TransformerConfigurationException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    // The encoding is UTF-8 unless the creating constructor received one. The indent-amount key is
    // recognized by Apache-derived transformers and gives four-space indentation where supported.
    transformer.setOutputProperty(OutputKeys.ENCODING, exportEncoding == null ? "UTF-8" : exportEncoding);
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
    return transformer;
  }

  /**
   * Maps the type letter case-insensitively: 'a' or 'A' gives an attribute, and 's' or 'S' gives a
   * sibling. 'c', null and any other letter give a child, the last after a logged warning.
   */
  private static NewElementType getNewElementType(Character cType) {
    if (cType == null) {
      return NewElementType.CHILD;
    }

    char type = Character.toUpperCase(cType);
    switch (type) {
      case 'C':
        return NewElementType.CHILD;
      case 'S':
        return NewElementType.SIBLING;
      case 'A':
        return NewElementType.ATTRIBUTE;
      default:
        Log.w("MclDroidJava","SPS cannot parse new element type '" + cType + "'. Fallback to " +
                "default value.");
        return NewElementType.CHILD;
    }
  }

  private enum NewElementType {
    ATTRIBUTE,
    SIBLING,
    CHILD
  }
}
