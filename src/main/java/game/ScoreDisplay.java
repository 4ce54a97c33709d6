/*
 * Draws numbers from a horizontal strip of ten digit cells and provides integer helpers for vector
 * length and stepping. drawNumber() loads the strip on first use. Each character is drawn by
 * clipping to one cell and shifting the whole strip left. approxMagnitude() estimates a length
 * with shifts, and scaledVector() measures one exactly through isqrt().
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScoreDisplay {
   public Image digitImage;
   /**
    * One tenth of the strip's width, since the strip holds ten cells.
    */
   public int digitWidth;
   public int digitHeight;

   public ScoreDisplay() {
      // Fixed-point tables (4096 = 1.0); built here but not stored
      short[] arc_table = new short[]{(short)0, (short)100, (short)201, (short)302, (short)403, (short)505, (short)607, (short)710, (short)814, (short)919, (short)1025, (short)1133, (short)1242, (short)1353, (short)1465, (short)1580, (short)1696, (short)1815, (short)1937, (short)2061, (short)2189, (short)2320, (short)2455, (short)2593, (short)2736, (short)2884, (short)3037, (short)3196, (short)3361, (short)3533, (short)3712, (short)3899, (short)4095};
      short[] sin_table = new short[]{(short)0, (short)100, (short)200, (short)301, (short)401, (short)501, (short)601, (short)700, (short)799, (short)897, (short)995, (short)1092, (short)1189, (short)1284, (short)1379, (short)1474, (short)1567, (short)1659, (short)1751, (short)1841, (short)1930, (short)2018, (short)2105, (short)2191, (short)2275, (short)2358, (short)2439, (short)2519, (short)2598, (short)2675, (short)2750, (short)2824, (short)2896, (short)2966, (short)3034, (short)3101, (short)3166, (short)3229, (short)3289, (short)3348, (short)3405, (short)3460, (short)3513, (short)3563, (short)3612, (short)3658, (short)3702, (short)3744, (short)3784, (short)3821, (short)3856, (short)3889, (short)3919, (short)3947, (short)3973, (short)3996, (short)4017, (short)4035, (short)4051, (short)4065, (short)4076, (short)4084, (short)4091, (short)4094, (short)4096};
      short[] cos_table = new short[]{(short)4096, (short)4094, (short)4091, (short)4084, (short)4076, (short)4065, (short)4051, (short)4035, (short)4017, (short)3996, (short)3973, (short)3947, (short)3919, (short)3889, (short)3856, (short)3821, (short)3784, (short)3744, (short)3702, (short)3658, (short)3612, (short)3563, (short)3513, (short)3460, (short)3405, (short)3348, (short)3289, (short)3229, (short)3166, (short)3101, (short)3034, (short)2966, (short)2896, (short)2824, (short)2750, (short)2675, (short)2598, (short)2519, (short)2439, (short)2358, (short)2275, (short)2191, (short)2105, (short)2018, (short)1930, (short)1841, (short)1751, (short)1659, (short)1567, (short)1474, (short)1379, (short)1284, (short)1189, (short)1092, (short)995, (short)897, (short)799, (short)700, (short)601, (short)501, (short)401, (short)301, (short)200, (short)100, (short)0};
   }

   // Approximates sqrt(x * x + y * y) with shifts only
   public static int approxMagnitude(int x, int y) {
      int ax = Math.abs(x);
      int ay = Math.abs(y);
      int mn = ax > ay?ay:ax;
      int g1 = ax + ay;
      // This equals max plus 3/8 of min. Example: (30, 40) gives 70 - 15 - 7 + 3 = 51, against a
      // true 50.
      return g1 - (mn >> 1) - (mn >> 2) + (mn >> 3);
   }

   public final void drawNumber(Graphics g, String digits, int x, int y, int length) {
      if(this.digitImage == null) {
         ResourceLoader.instance();
         this.digitImage = ResourceLoader.loadImage("bigNum.png");
         this.digitWidth = this.digitImage.getWidth() / 10;
         this.digitHeight = this.digitImage.getHeight();
      }

      int i;
      // Positions before the number show the strip's first cell
      for(i = 0; i < length - digits.length(); ++i) {
         g.setClip(i * this.digitWidth + x, y, this.digitWidth, this.digitHeight);
         g.drawImage(this.digitImage, x + i * this.digitWidth, y, 0);
      }

      // Digits fill the right-hand cells. With more characters than length, only the last length
      // characters show, and a non-digit character leaves its cell undrawn.
      while(i < length) {
         char ch;
         if((ch = digits.charAt(i - length + digits.length())) >= 48 && ch <= 57) {
            g.setClip(i * this.digitWidth + x, y, this.digitWidth, this.digitHeight);
            // Shifting the strip left by the digit value puts that digit's cell under the clip.
            // Example: '4' in cell 3 draws the strip at x - w, so strip cell 4 lands at x + 3w.
            g.drawImage(this.digitImage, x + (i - (ch - 48)) * this.digitWidth, y, 0);
         }

         ++i;
      }

   }

   // Step from (fromX, fromY) toward (toX, toY), at most maxLength long; null if the points coincide
   public static int[] scaledVector(int fromX, int fromY, int toX, int toY, int maxLength) {
      int[] result = new int[2];
      int dx = toX - fromX;
      int dy = toY - fromY;
      if(dx == 0 && dy == 0) {
         return null;
      } else {
         int distance;
         // Within maxLength, the full offset comes back unchanged.
         if((distance = (int)isqrt((long)(dx * dx + dy * dy))) <= maxLength) {
            result[0] = dx;
            result[1] = dy;
         } else {
            if(dx > 0) {
               // The value is scaled by 10 and moved 5 away from zero before dividing, which
               // rounds to nearest. Example: dx 30, dy 40, maxLength 10 gives 65/10 = 6 and 85/10
               // = 8.
               result[0] = 10 * dx * maxLength / distance + 5;
            } else {
               result[0] = 10 * dx * maxLength / distance - 5;
            }

            if(dy > 0) {
               result[1] = 10 * dy * maxLength / distance + 5;
            } else {
               result[1] = 10 * dy * maxLength / distance - 5;
            }

            result[0] /= 10;
            result[1] /= 10;
         }

         return result;
      }
   }

   // Integer square root, computed bit by bit
   private static long isqrt(long value) {
      long result = 0L;
      // The bit starts at 4^15 and moves down two bit positions each round, which covers any value
      // below 2^32.
      long bit = 1073741824L;

      while(true) {
         long currentBit = bit;
         if(bit == 0L) {
            return result;
         }

         long trial = currentBit + result;
         // result is halved before each test. Example isqrt(10): bit 4 gives result 4 and value 6;
         // bit 1 gives result 3 and value 1; it returns 3.
         result >>= 1;
         if(trial <= value) {
            value -= trial;
            result += currentBit;
         }

         bit = currentBit >> 2;
      }
   }
}
