// Stand-in for the native engine's syntax-error slot of an instruction call; the program only passes it on.
package com.evdazo;

public class MclSyntaxError {
}
