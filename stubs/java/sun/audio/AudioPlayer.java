/*
 * Stand-in for sun.audio.AudioPlayer, which left the JDK after 8: only the members Interactions
 * calls. start hands the sound to javax.sound.sampled; with no sound device it prints why and
 * returns, and it never throws, since Gate calls it on the event thread.
 */
package sun.audio;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class AudioPlayer
{
  public static final AudioPlayer player = new AudioPlayer();

  public void start( InputStream in )
  {
    try
    {
      AudioInputStream sound = AudioSystem.getAudioInputStream( new BufferedInputStream( in ) );
      Clip clip = AudioSystem.getClip();
      clip.open( sound );
      clip.start();
    }
    catch( Exception e )
    {
      System.out.println( "Sound not played: " + e );
    }
  }
}
