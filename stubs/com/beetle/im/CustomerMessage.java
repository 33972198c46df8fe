package com.beetle.im;

/**
 * Stand-in for the com.beetle.im IM client library: a customer-service message (type only).
 */
public class CustomerMessage {
}
