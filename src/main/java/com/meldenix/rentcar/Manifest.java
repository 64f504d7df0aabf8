/*
 * Holds one custom permission name as a string constant in a nested class.
 */
package com.meldenix.rentcar;

public final class Manifest {

    public static final class permission {
        //GETUI
        public static final String rentcar="getui.permission.GetuiService.com.xqiu.rentcar";
    }
}
