// Stand-in for Sprint's device API, which no registry serves: the device keeps the URI to open when the
// MIDlet exits.
package com.sprintpcs.util;

public class System
{
    private static String exitURI;

    public static void setExitURI(String uri)
    {
        exitURI = uri;
    }
}
