/* Stand-in for Catnip's Pointing (net.createmod.catnip.math): which way an on-screen hint points. */
package net.createmod.catnip.math;

public enum Pointing { UP, LEFT, DOWN, RIGHT }
