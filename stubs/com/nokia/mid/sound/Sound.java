// Replaces the Nokia UI API here (no registry serves it): a device stand-in, as this machine has
// no speaker. play prints one line so that a run shows when the game plays a sound.
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;

    private byte[] data;

    public Sound( byte[] data, int type )
    {
        this.data = data;
    }

    public void play( int loop )
    {
        System.out.println( "sound: " + data.length + " bytes, " + loop + " time(s)" );
    }

    public void stop()
    {
    }
}
