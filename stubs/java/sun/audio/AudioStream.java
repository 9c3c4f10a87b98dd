/*
 * Stand-in for sun.audio.AudioStream, which left the JDK after 8: only the member Interactions
 * calls. It wraps the sound file's stream for AudioPlayer.
 */
package sun.audio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioStream extends FilterInputStream
{
  public AudioStream( InputStream in ) throws IOException
  {
    super( in );
  }
}
