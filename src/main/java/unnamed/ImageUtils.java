/*
 * Copies a rectangle of an image into a new image through an ARGB pixel array; the static block
 * only builds local arrays.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageUtils
{
  static
  {
    int[] sizeTable = new int[] { 34, 34, 34, 34, 42 };
    int[] countTable = new int[] { 1, 1, 1, 1, 1 };
    int[] delayTable = new int[] { 500, 500, 500, 500, 500 };
  }
  
  public static final Image cropImage(Image image, int x, int y, int width, int height)
  {
    int[] pixels = new int[width * height];
    // The scan length equals the width, so the rows pack tightly into the array, and
    // createRGBImage keeps the alpha channel.
    image.getRGB(pixels, 0, width, x, y, width, height);
    return Image.createRGBImage(pixels, width, height, true);
  }
}
