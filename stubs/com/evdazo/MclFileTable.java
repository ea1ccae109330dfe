// Stand-in for the native engine's table file handle; the program uses no member of it.
package com.evdazo;

public class MclFileTable {
}
