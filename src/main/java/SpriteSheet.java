/*
 * Loads a set of sprite frames and draws them by index. A name ending in .lmb is read as a packed
 * file whose first byte picks the format: 1 holds one RGB332 byte per pixel and is turned into
 * images at load time, 2 and 3 hold 4-bit or 2-bit palette indices that are expanded through the
 * current palette into a shared pixel buffer on each draw, and 4 holds encoded images that the
 * platform decodes. Any other name loads one image from a .sbi resource. unpackPixels turns a
 * palette sheet into ready images once, after which palette changes no longer apply.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ferramenta de desenho de conjuntos de imagens.
 */
public final class SpriteSheet {

  private static final int[] colorTable; // Lookup table de conversão RGB332 (RRRGGGBB) para ARGB
  private static int[] sharedBuffer; // Buffer de pixels compartilhado por todas as imagens comprimidas

  /**
   * The buffer only grows. Across every sheet loaded it keeps room for the largest palette frame
   * any of them needs, and each palette frame is expanded into it in turn.
   */
  private static void ensureBuffer(int capacity) {
    if (sharedBuffer == null || capacity > sharedBuffer.length) {
      sharedBuffer = new int[capacity];
    }
  }

  public SpriteSheet(String name) throws Exception {
    this(name, 0);
  }

  public SpriteSheet(String name, boolean[] loadSelected) throws Exception {
    this(name, 0, loadSelected);
  }

  public SpriteSheet(String name, int type) throws Exception {
    this(name, type, null);
  }

  /**
   * Names ending in .lmb are opened as given. Any other name gets .sbi appended and becomes a
   * sheet of format 4 with one frame.
   */
  public SpriteSheet(String name, int type, boolean[] loadSelected) throws Exception {
    if (name.endsWith(".lmb")) {
      DataInputStream dis = GameUtils.openResource(name);
      load(dis, loadSelected);
      dis.close();
    } else {
      this.format = 4;
      this.frameCount = 1;
      this.images = new Image[1];
      images[0] = Image.createImage("/" + name + ".sbi");
      widths = new short[1];
      widths[0] = (short) images[0].getWidth();
      heights = new short[1];
      heights[0] = (short) images[0].getHeight();
    }
  }

  public SpriteSheet(DataInputStream dataStream) throws Exception {
    this(dataStream, 0);
  }

  private SpriteSheet(DataInputStream dataStream, int type) throws Exception {
    this(dataStream, null);
  }

  private SpriteSheet(DataInputStream dataStream, boolean[] loadSelected) throws Exception {
    load(dataStream, loadSelected);
  }

  private Image[] images = null; // Imagens descomprimidas
  private byte[][] packedPixels = null; // Pixels das imagens comprimidas
  private short[] widths = null; // Largura de cada imagem
  private short[] heights = null; // Altura de cada imagem
  private int[] palette = null; // Paleta das imagens comprimidas
  private int[] defaultPalette = null; // Paleta padrão lida do arquivo
  public int frameCount; // Resumo: Número de imagens no conjunto de imagens.
  private int format; // Formato das imagens (1: RGB332 com 1 byte por pixel, 2: paleta de 16 cores, 3: paleta de 4 cores, 4: imagem codificada)

  /**
   * Lê os dados contidos em um DataInputStream e os atribui a uma SpriteSheet.
   *
   * @param dis DataInputStream
   * @param loadSelected que pode ser null.
   * @throws Exception
   */
  private void load(DataInputStream dis, boolean[] loadSelected) throws Exception {
    // Frames are read in order. A frame that loadSelected leaves out is still read and then
    // discarded, so the stream stays aligned for the next frame; a non-null loadSelected needs an
    // entry for every frame.
    format = dis.readByte();
    frameCount = dis.readShort();
    widths = new short[frameCount];
    heights = new short[frameCount];

    switch (format) {
      case 2:
      case 3:
        byte[] paletteBytes;
        // Palette entries are stored as RGB332 bytes and mapped through colorTable; the mask turns
        // a signed byte into an index from 0 to 255.
        defaultPalette = new int[(paletteBytes = new byte[(format == 2 ? 16 : 4)]).length];
        dis.readFully(paletteBytes);
        for (int i = defaultPalette.length; --i >= 0; ) {
          defaultPalette[i] = colorTable[paletteBytes[i] & 0xFF];
        }
        setPalette(defaultPalette);

        for (int i = 0; i < frameCount; i++) {
          widths[i] = dis.readShort();
          heights[i] = dis.readShort();
        }

        packedPixels = new byte[frameCount][];
        byte pixelsPerByte = (byte) (format == 2 ? 2 : 4);
        int largestBuffer = 0,
                byteCount,
                pixelCount;
        for (int i = 0; i < frameCount; i++) {
          // Rounds up to whole bytes: a 5 by 3 frame in 2-bit format has 15 pixels, which is 3
          // full bytes plus 1, and it needs a 16-entry buffer because unpacking always writes
          // whole bytes.
          byteCount = (pixelCount = widths[i] * heights[i]) / pixelsPerByte + (pixelCount % pixelsPerByte == 0 ? 0 : 1);
          if (loadSelected == null || loadSelected[i]) {
            if (byteCount * pixelsPerByte > largestBuffer) {
              largestBuffer = byteCount * pixelsPerByte;
            }
            packedPixels[i] = new byte[byteCount];
            dis.readFully(packedPixels[i]);
          } else {
            dis.readFully(new byte[byteCount]);
          }
        }
        ensureBuffer(largestBuffer);
        break;

      case 1:
        for (int i = 0; i < frameCount; i++) {
          widths[i] = dis.readShort();
          heights[i] = dis.readShort();
        }

        images = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
          if (loadSelected == null || loadSelected[i]) {
            byte[] rgb332Data = new byte[widths[i] * heights[i]];
            int[] argbData = new int[rgb332Data.length];
            dis.readFully(rgb332Data);
            for (int j = rgb332Data.length; --j >= 0; ) {
              argbData[j] = colorTable[rgb332Data[j] & 0xFF];
            }
            // The image is created with alpha, so the transparent entry of colorTable shows
            // through.
            images[i] = Image.createRGBImage(argbData, widths[i], heights[i], true);
          } else {
            dis.readFully(new byte[widths[i] * heights[i]]);
          }
        }
        break;

      // Format 4 first lists each frame's encoded size as a short and then the encoded bytes.
      // Widths and heights come from the decoded images, so a frame that is left out keeps size 0.
      case 4:
        int[] fileSizes = new int[frameCount];

        for (int i = 0; i < frameCount; i++) {
          fileSizes[i] = dis.readShort();
        }

        images = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
          if (loadSelected == null || loadSelected[i]) {
            byte[] fileData = new byte[fileSizes[i]];
            dis.readFully(fileData);
            images[i] = Image.createImage(fileData, 0, fileData.length);
            widths[i] = (short) images[i].getWidth();
            heights[i] = (short) images[i].getHeight();
          } else {
            dis.readFully(new byte[fileSizes[i]]);
          }
        }
        break;
    }
  }

  /**
   * Cores em ARGB (0xAARRGGBB).
   */
  public final void setPalette(int[] pal) {
    // Copies into a new array sized for the format, so later changes to the caller's array have no
    // effect; a shorter array leaves the remaining entries at 0, which is fully transparent. Other
    // formats ignore the call.
    if (format == 3 || format == 2) {
      palette = new int[(format == 2 ? 16 : 4)];
      for (int i = pal.length; --i >= 0; ) {
        palette[i] = pal[i];
      }
    }
  }

  /**
   * Cores em ARGB (0xAARRGGBB).
   */
  public final int[] getPalette() {
    // Returns a copy, or null for a sheet without a palette, including one that has already been
    // unpacked.
    if (format != 3 && format != 2) {
      return null;
    }
    int[] pal = new int[palette.length];
    for (int i = palette.length; --i >= 0; ) {
      pal[i] = palette[i];
    }
    return pal;
  }

  public final void resetPalette() {
    setPalette(defaultPalette);
  }

  /**
   * Each byte holds its leftmost pixel in the high bits, so 0x1B in 2-bit format gives indices 0,
   * 1, 2, 3. Pixels are written backwards from 2 or 4 times the byte count. Afterwards the sheet
   * is format 4, so draws use the stored images and setPalette has no effect.
   */
  public final void unpackPixels() throws Exception {
    if (format == 3 || format == 2) {
      images = new Image[frameCount];
      byte[] pixelData;
      int[] argbData;
      for (int i = 0; i < frameCount; i++) {
        // Frames left out by a selection stay null, as in format 1.
        if ((pixelData = packedPixels[i]) == null) {
          continue;
        }
        argbData = sharedBuffer;
        if (format == 2) {
          for (int j = pixelData.length,
                       k = j * 2; --j >= 0; ) {
            argbData[--k] = palette[(pixelData[j] & 0xF)];
            argbData[--k] = palette[(pixelData[j] >> 4 & 0xF)];
          }
        } else {
          for (int j = pixelData.length,
                       k = j * 4; --j >= 0; ) {
            argbData[--k] = palette[(pixelData[j] & 0x3)];
            argbData[--k] = palette[(pixelData[j] >> 2 & 0x3)];
            argbData[--k] = palette[(pixelData[j] >> 4 & 0x3)];
            argbData[--k] = palette[(pixelData[j] >> 6 & 0x3)];
          }
        }
        packedPixels[i] = null;
        images[i] = Image.createRGBImage(argbData, widths[i], heights[i], true);
      }
      packedPixels = null;
      palette = null;
      format = 4;
    }
  }

  /**
   * Drops the frame data and sizes; after this the sheet can neither draw nor report frame sizes.
   */
  public final void release() {
    images = null;
    packedPixels = null;
    widths = null;
    heights = null;
    System.gc();
  }

  public final int frameWidth(int index) {
    return widths[index];
  }

  public final int frameHeight(int index) {
    return heights[index];
  }

  /**
   * @param g         Graphics
   * @param index     número da imagem no sprite sheet
   * @param transform usado por Graphics.drawRegion
   */
  public final void drawFrame(Graphics g, int index, int x, int y, int anchor, int transform) {
    // For palette formats the frame is expanded and a new image is built on every call, so a
    // palette change shows on the next draw; the frame must have been loaded. A transform of 0
    // draws the image directly, and any other value goes through drawRegion over the whole frame.
    Image image;
    if (format == 3 || format == 2) {
      byte[] pixelData = packedPixels[index];
      int[] argbData = sharedBuffer;
      if (format == 2) {
        for (int j = pixelData.length,
                     k = j * 2; --j >= 0; ) {
          argbData[--k] = palette[(pixelData[j] & 0xF)];
          argbData[--k] = palette[(pixelData[j] >> 4 & 0xF)];
        }
      } else {
        for (int j = pixelData.length,
                     k = j * 4; --j >= 0; ) {
          argbData[--k] = palette[(pixelData[j] & 0x3)];
          argbData[--k] = palette[(pixelData[j] >> 2 & 0x3)];
          argbData[--k] = palette[(pixelData[j] >> 4 & 0x3)];
          argbData[--k] = palette[(pixelData[j] >> 6 & 0x3)];
        }
      }
      image = Image.createRGBImage(argbData, widths[index], heights[index], true);
    } else {
      image = images[index];
    }
    if (transform == 0) {
      g.drawImage(image, x, y, anchor);
    } else {
      g.drawRegion(image, 0, 0, widths[index], heights[index], transform, x, y, anchor);
    }
  }

  static {
    // The running index equals j*32 + k*4 + m, which matches the RRRGGGBB layout. Each channel is
    // stretched to 0..255, so red 3 gives 3*255/7 = 109; the transparent entry is index 192.
    colorTable = new int[256];
    int i = 0;
    for (int j = 0; j < 8; j++) {
      for (int k = 0; k < 8; k++) {
        for (int m = 0; m < 4; m++) {
          // A cor de índice (6, 0, 0) é transparente
          colorTable[i++] = (j != 6 || k != 0 || m != 0 ? 0xFF000000 | j * 255 / 7 << 16 | k * 255 / 7 << 8 | m * 255 / 3 : 0x000000);
        }
      }
    }
  }
}
