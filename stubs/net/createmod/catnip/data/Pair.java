/* Stand-in for Catnip's Pair (net.createmod.catnip.data): an immutable pair of two values. */
package net.createmod.catnip.data;

public record Pair<F, S>(F first, S second) {
    public static <F, S> Pair<F, S> of(F first, S second) { return new Pair<>(first, second); }
    public F getFirst() { return first; }
    public S getSecond() { return second; }
}
