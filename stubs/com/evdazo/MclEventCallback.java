// Stand-in for the native engine's callback of a fired script event; the program only passes it on.
package com.evdazo;

public class MclEventCallback {
}
