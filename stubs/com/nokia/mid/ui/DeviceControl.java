// Replaces the Nokia UI API here (no registry serves it): a device stand-in, as this machine has
// no lights and no vibra. startVibra prints one line so that a run shows when the game vibrates.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights( int num, int level )
    {
    }

    public static void startVibra( int frequency, long duration )
    {
        System.out.println( "vibra: " + duration + " ms" );
    }
}
