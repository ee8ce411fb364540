import javax.microedition.lcdui.Graphics;

/**
 * Uma tela do jogo, ou partes isoladas.
 */
public abstract class Scene {

  /**
   * Permite atualização e renderização da tela, assim como o canvas.
   */
  public abstract void update() throws Exception;

  public abstract void render(Graphics g, boolean requireRepaint) throws Exception;

  /**
   * Inicia e para a tela.
   */
  public final void run() throws Exception {

    // The scene stays on the layer stack only while update() runs; finally removes it even when
    // update() throws.
    Canvas.addLayer(this);

    try {
      running = false;
      update();

    } finally {
      Canvas.removeLayer();
    }

  }

  public boolean running = false;

  public static void stopCurrent() {
    Canvas.repaintNow();
  }

  /**
   * Entrada de dados do usuário e superfície para eventos.
   */
  public abstract void onPointerPressed(int x, int y);

  public void onPointerReleased(int x, int y) {
  }

  /**
   * Eventos de pausa e retorno ao jogo.
   */
  public void onPause() {
  }

  public void onResume() {

  }

  /**
   * Superfície para desenho adicional.
   */
  public void paint(Graphics g) {
  }

}
