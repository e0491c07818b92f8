/*
 * Holds one permission name as a string constant under a nested permission class.
 */
package com.Telralio.PokerLife;

public final class Manifest {

    public static final class permission {

        public static final java.lang.String C2D_MESSAGE = "com.Telralio.PokerLife.permission.C2D_MESSAGE";
    }
}
