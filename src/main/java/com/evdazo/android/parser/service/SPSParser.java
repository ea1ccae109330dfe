/*
 * Declares the operations of a structured-document parser: reading values into variables,
 * selecting matching nodes and stepping through them with next, adding and changing nodes, binding
 * properties such as namespaces, and writing the document to a file or a variable.
 */
package com.evdazo.android.parser.service;

import com.evdazo.MclEnvironment;
import com.evdazo.MclVariable;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface SPSParser {

  void get(java.util.Map<String, MclVariable> variables, MclEnvironment environment);

  void getObject(String xPath, java.util.Map<String, MclVariable> variables, MclEnvironment environment);

  void getAllValues(String xPath, java.util.List<String> values);

  void add(String sXPath, String sNew, Character cType);

  void addObject(String sXPath, String sNew, java.util.List<SPSElementDto> elements);

  void setValue(java.util.List<SPSElementDto> elements);

  java.lang.String getValue(String sXPath);

  SPSParser select(String xPath);

  boolean next();

  void saveTo(java.io.File file);

  void saveTo(MclVariable variable);

  void setProperty(java.lang.String property, java.lang.String... values);
}
