/*
 * Holds the permission string MainActivity requires from broadcast senders.
 */
package com.elvorio.wsy;

public final class Manifest {
    public static final class permission {
        public static final String meimeigongxiang = "getui.permission.GetuiService.com.elvorio.meimeigongxiang";
    }
}
