/*
 * Two-element value whose equality and hash depend on both elements, so it can serve as a map or
 * set key. Nothing reassigns first or second after construction, and either may be null.
 */
package com.bradano.ews.common.tuple;

import java.util.Objects;

public final class Pair<A, B> {
    private A first;
    private B second;

    public final A getFirst() {
        return first;
    }

    public final B getSecond() {
        return second;
    }

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The raw instanceof ignores type arguments, so two Pairs holding equal elements are equal
        // whatever their declared generic types.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) o;
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public final int hashCode() {
        // Hashes exactly the two fields that equals compares, so equal pairs always hash alike.
        return Objects.hash(first, second);
    }

    @Override
    public final String toString() {
        return "Pair{" +
                "first=" + first +
                ", second=" + second +
                '}';
    }
}
