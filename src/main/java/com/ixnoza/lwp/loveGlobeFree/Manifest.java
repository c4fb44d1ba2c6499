/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.ixnoza.lwp.loveGlobeFree;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.ixnoza.lwp.loveGlobeFree.permission.C2D_MESSAGE"; 
    } 
}
