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

  public static void repaintNow() {
    Canvas.repaintNow();
  }

  /**
   * Entrada de dados do usuário e superfície para eventos.
   */
  public abstract void onKeyPressed(int keyCode, int action);

  public void onKeyReleased(int keyCode, int action) {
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
