// Stand-in for the native engine's parameters of a script event; the program only passes them on.
package com.evdazo;

public class MclEventParameters {
}
