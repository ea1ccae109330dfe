package com.evdazo;

/**
 * The terminal (device) services the Java side hands to the native engine at initialization.
 */
public interface IMclTerminalService {
}
