/*
 * MIDlet entry point. The first startApp hands control to a Clock built with this MIDlet, and each
 * later start only calls showCanvas. showCanvas displays the shared Canvas and, if no game loop
 * has begun, starts a thread whose run executes a Game until it returns or throws, then ends the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppLink extends MIDlet implements Runnable {
    public static AppLink midlet;
    public static Canvas canvas;
    public static Game game;
    private boolean running;

    public static int startCount=0;

    public void startApp() {

        if (startCount == 0) {
            new Clock(this).start();
            startCount+=1;
        }else {
            showCanvas();
        }
    }


    public void pauseApp() {
        // Nothing to do
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(midlet).setCurrent(null);
        notifyDestroyed();
    }

    public void run() {
        running=true;
        try {
            new Game().run();
        }catch (Exception e){
            e.printStackTrace();
        }
        notifyDestroyed();
    }
    public void setMidlet(){
        midlet=this;
    }

    public void showCanvas(){
        try {
            Canvas.show();
            // running is set only inside run, so a later showCanvas after the loop has started
            // just re-shows the canvas.
            if (!this.running) {

                new Thread(this).start();
            }
        } catch (Exception e) {
            notifyDestroyed();
        }
    }
    public void initMidlet(){
        setMidlet();
    }
    public void restartGame(){

        showCanvas();
    }
}
