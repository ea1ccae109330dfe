// Stand-in for the native engine's query result over a table file; the program uses no member of it.
package com.evdazo;

public class MclTable {
}
