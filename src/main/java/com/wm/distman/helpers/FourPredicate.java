/*
 * Functional interface for a boolean test over four typed arguments.
 */
package com.wm.distman.helpers;

@FunctionalInterface
public interface FourPredicate<P1, P2, P3, P4> {
    public abstract boolean test(P1 p1, P2 p2, P3 p3, P4 p4);
}
