/*
 * Static helpers used across the game: opening packaged resources as data streams, timing frames,
 * a small pseudo-random generator, and MIDI music and vibration that can be switched on or off.
 * Timing works as a pair of calls: resetTimer marks the start of a frame, and sleepRemaining later
 * waits until a target offset from that mark. playMusic stops the current player before it creates
 * the next one.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Utilitários diversos de sistema, entrada e saída de dados, música, etc.
 */
final public class GameUtils {

  //------------------------------------------------------------------------------------------
  //  Acesso a recursos
  //------------------------------------------------------------------------------------------

  /**
   * Acesso a DataInputStream a partir de um nome do recurso para ser utilizado na leitura de um binário.
   * @return DataInputStream
   */
  public static DataInputStream openResource(String resourceName) {
    // The leading slash makes Class.getResourceAsStream look the name up from the root of the
    // application's resources, not relative to the class's package.
    return new DataInputStream(AppLink.midlet.getClass().getResourceAsStream("/" + resourceName));
  }

  //------------------------------------------------------------------------------------------
  //  Suporte a execução de jogo
  //------------------------------------------------------------------------------------------

  private static long startTime;

  public static void resetTimer() {
    startTime = System.currentTimeMillis();
  }

  public static int elapsedMillis() {
    return (int) (System.currentTimeMillis() - startTime);
  }

  /**
   * nextFrameTime is an offset from the last resetTimer call: with a target of 50 after 30 ms it
   * sleeps 20 ms, and once the target has passed it returns at once.
   */
  public static void sleepRemaining(int nextFrameTime) {
    sleep(nextFrameTime - elapsedMillis());
  }

  public static void sleep(long millis) {
    if (millis > 0) {
      try {
        Thread.sleep(millis);
      } catch (Exception ignored) {
      }
    }
  }

  //------------------------------------------------------------------------------------------
  //  Números Aleatórios
  //------------------------------------------------------------------------------------------

  private static int randomSeed = (int) System.currentTimeMillis();

  /**
   * Integer multiplication wraps on overflow and Java's % keeps the sign of the dividend, so a
   * seed can be negative, anywhere from -701239856 to 701239856.
   */
  private static int nextSeed() {
    return randomSeed = (randomSeed * 214014 + 2531011) % 701239857;
  }

  /**
   * The remainder lies between -(size-1) and size-1, and a negative one is reflected, so the
   * result stays within min..max inclusive: for 1..6 a remainder of -4 gives 1 + 4 = 5. max must
   * be at least min.
   */
  public static int randomInt(int min, int max) {
    int value = nextSeed() % (max - min + 1);

    return (value >= 0 ? min + value : min - value);
  }

  //------------------------------------------------------------------------------------------
  //  Suporte a música e Vibracall
  //------------------------------------------------------------------------------------------

  public static boolean musicEnabled = true;
  private static boolean vibrationEnabled = true;

  public static final void setMusicEnabled(boolean v) {
    if (!v) {
      stopMusic();
    }
    musicEnabled = v;
  }

  public static final boolean getMusicEnabled() {
    return musicEnabled;
  }

  /**
   * vibrate(0) must run while the flag is still true, since vibrate ignores calls once vibration
   * is off; on MIDP a zero duration stops a vibration in progress.
   */
  public static final void setVibrationEnabled(boolean v) {
    if (!v) {
      vibrate(0);
    }
    vibrationEnabled = v;
  }

  public static final boolean getVibrationEnabled() {
    return vibrationEnabled;
  }

  private static Player musicPlayer = null;

  /**
   * Does nothing while music is off. The suffix .mid is added to the name, a loop count of -1
   * repeats the track until it is stopped, and any failure to create or start the player is
   * ignored.
   */
  public static void playMusic(String midiName, boolean loopMusic) {
    if (musicEnabled) {
      try {
        stopMusic();
        musicPlayer = Manager.createPlayer(openResource(midiName + ".mid"), "audio/midi");
        if (loopMusic) {
          musicPlayer.setLoopCount(-1);
        }
        musicPlayer.start();
      } catch (Exception ignored) {
      }
    }
  }

  public static void stopMusic() {
    if (musicPlayer != null) {
      try {
        musicPlayer.stop();
        musicPlayer.deallocate();
        musicPlayer.close();
        musicPlayer = null;
      } catch (Exception ignored) {
      }
    }
  }

  public static void vibrate(int millis) {
    if (vibrationEnabled) {
      try {
        Display.getDisplay(AppLink.midlet).vibrate(millis);
      } catch (Exception ignored) {
      }
    }
  }

}
