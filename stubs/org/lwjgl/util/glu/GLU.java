// Stand-in for LWJGL's GLU: the text for a GL error code.
package org.lwjgl.util.glu;

public class GLU {
    public static String gluErrorString(int errorCode) {
        switch (errorCode) {
            case 0:
                return "No error";
            case 1280:
                return "Invalid enum";
            case 1281:
                return "Invalid value";
            case 1282:
                return "Invalid operation";
            default:
                return "Unknown error " + errorCode;
        }
    }
}
