package com.dalvinia.pay_library.utils;

/**
 * Two values that a parser gives back together.
 */
public class Pair<A, B> {
    public final A a;
    public final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }
}
