package com.syvobex.express.common;

/**
 * Holder of the application's services; Globel keeps one field of this type and uses none of its
 * members yet.
 */
public class ServiceHolder {
}
