/*
 * Declares an empty public final class with no fields or methods.
 */
package com.prisaza.bitpocket.utils;

public final class ProxyServer$$ExternalSyntheticBackport0 {
}
