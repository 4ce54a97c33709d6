/*
 * Declares an empty final class with no members; Cgs.pr only instantiates it.
 */
package game.ui;

public final class EmptyHolder {}
