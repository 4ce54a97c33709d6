/*
 * Moves a point between the two ends of a segment by stepping a pair index through SINE_TABLE,
 * reading an x entry at slot 2n and a y entry at slot 2n+1. The constructor orders the endpoints
 * so that top holds the smaller or equal y, derives the index range from half the height, and sets
 * target. advanceBy or step then move index toward target until it is clamped and target becomes
 * -1, which isActive reports. currentPoint turns the current index into coordinates relative to
 * left and top.
 */
package game;

public final class SineSegment 
{     
   /** fields **/
   public int left;
   public int top;
   public int right;
   public int bottom;
   /**
    * Current pair index into SINE_TABLE; the pair starts at slot index << 1.
    */
   public int index;
   /**
    * Index where the move ends, or -1 once the move has finished.
    */
   public int target;
   /**
    * Percentage applied to each table x entry in currentPoint.
    */
   public int speedPercent;
   /**
    * True when the endpoints were swapped, so index counts down instead of up.
    */
   public boolean reversed;

   public SineSegment(int left, int top, int right, int bottom)
   {
      target = -1;

      boolean flip;

      // The swap moves x and y together, so each point keeps its own pair and height is never
      // negative; equal y values also count as a flip, giving a height of 0.
      if (flip = (top >= bottom))
      {
         int swap = left;

         left = right;
         right = swap;
         swap = top;
         top = bottom;
         bottom = swap;
      }

      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;

      int width = this.right - this.left;

      int height = this.bottom - this.top;

      // For a height of 40, index = 20 + 118 = 138, so x is read from slot 276. The height must
      // keep slot (index << 1) + 1 inside SINE_TABLE, or the lookup throws.
      index = (height >> 1) + 118;

      // Scales the x entry at the end index to the segment width. For example, width 60 with an
      // entry of 120 gives 50. A negative width (right < left) gives a negative percentage and
      // mirrors x.
      speedPercent = width * 100 / SINE_TABLE[index << 1];

      // Without a swap the walk runs up from 0 to the computed index. After a swap it starts at
      // that index and runs down to 0, so both directions cover the same pairs.
      if (!flip)
      {
         target = index;
         index = 0;
      }
      else
      {
         // Sets target to 0 and leaves index unchanged.
         index += (target = 0);
      }

      reversed = flip;
   }

   /** commands **/
   public final boolean advanceBy(int expVelocity)
   {
      if (target == -1)
      {
         return false;
      }

      if (!reversed)
      {
         index += expVelocity;

         if (index > target)
         {
            index = target;
            target = -1;
            return false;
         }
      }
      else
      {
         index -= expVelocity;

         if (index < target)
         {
            index = target;
            target = -1;
            return false;
         }
      }
      return true;
   }

   /**
    * Same rule as advanceBy with a fixed step of 6.
    */
   public final boolean step()
   {
      if (target == -1)
      {
         return false;
      }

      if (!reversed)
      {
         index += 6;

         if (index > target)
         {
            index = target;
            target = -1;
            return false;
         }
      }
      else
      {
         index -= 6;

         if (index < target)
         {
            index = target;
            target = -1;
            return false;
         }
      }

      return true;
   }

   /** queries **/
   public final boolean isActive()
   {
      if (target == -1)
      {
         return false;
      }
      return true;
   }

   /**
    * Returns a new two-element array on every call. Integer division truncates toward zero, so an
    * x entry of 7 at 50 percent adds 3 to left.
    */
   public final int[] currentPoint()
   {
      int[] point = new int[2];

      short valx = SINE_TABLE[index << 1];

      short valy = SINE_TABLE[(index << 1) + 1];

      point[0] = left + ((valx * speedPercent) / 100);

      // Doubles the y entry; a negative entry places the point above top.
      point[1] = top + (valy << 1);

      return point;
   }

   /**
    * Flat array read in pairs: pair n uses slots 2n and 2n+1.
    */
   public static final short[] SINE_TABLE = {
      -1, 1, 0, 0, 1, -1, 2, -2,
      3, -3, 4, -4, 5, -5, 6, -6,
      7, -7, 8, -8, 9, -9, 10, -10,
      11, -11, 12, -11, 13, -12, 14, -13,
      15, -14, 16, -15, 17, -16, 18, -16,
      19, -17, 20, -18, 21, -19, 22, -19, 
      23, -20, 24, -21, 25, -21, 26, -22, 
      27, -23, 28, -24, 29, -24, 30, -25, 
      31, -25, 32, -26, 33, -27, 34, -27, 
      35, -28, 36, -28, 37, -29, 38, -29, 
      39, -30, 40, -30, 41, -31, 42, -31, 
      43, -31, 44, -32, 45, -32, 46, -32, 
      47, -33, 48, -33, 49, -33, 50, -34, 
      51, -34, 52, -34, 53, -34, 54, -34, 
      55, -34, 56, -35, 57, -35, 58, -35, 
      59, -35, 60, -35, 61, -35, 62, -35, 
      63, -35, 64, -35, 65, -35, 66, -34, 
      67, -34, 68, -34, 69, -34, 70, -34, 
      71, -33, 72, -33, 73, -33, 74, -32, 
      75, -32, 76, -32, 77, -31, 78, -31, 
      79, -30, 80, -30, 81, -29, 82, -29, 
      83, -28, 84, -28, 85, -27, 86, -26, 
      87, -26, 88, -25, 89, -24, 90, -23, 
      91, -23, 92, -22, 93, -21, 94, -20, 
      95, -20, 96, -19, 97, -18, 98, -17, 
      99, -16, 100, -15, 101, -14, 102, -13, 
      103, -12, 104, -11, 105, -11, 106, -10, 
      107, -9, 108, -8, 109, -7, 110, -6, 
      111, -5, 112, -4, 113, -3, 114, -2, 
      115, -1, 116, 0, 117, 1, 118, 1, 
      118, 1, 119, 2, 120, 3, 121, 4, 
      122, 5, 123, 6, 124, 7, 125, 8, 
      126, 9, 127, 10, 128, 11, 129, 12, 
      130, 13, 131, 14, 132, 15, 133, 16, 
      134, 17, 135, 18, 136, 19, 137, 20, 
      138, 21, 139, 22, 140, 23, 141, 24, 
      142, 25, 143, 26, 144, 27, 145, 28, 
      146, 29, 147, 30, 148, 31, 149, 32, 
      150, 33, 151, 34, 152, 35, 153, 36, 
      154, 37, 155, 38, 156, 39, 157, 40, 
      158, 41, 159, 42, 160, 43, 161, 44, 
      162, 45, 163, 46, 164, 47, 165, 48, 
      166, 49, 167, 50, 168, 51, 169, 52, 
      170, 53, 171, 54, 172, 55, 173, 56, 
      174, 57, 175, 58, 176, 59, 177, 60, 
      178, 61, 179, 62, 180, 63, 181, 64, 
      182, 65, 183, 66, 184, 67, 185, 68, 
      186, 69, 187, 70, 188, 71, 189, 72, 
      190, 73, 191, 74, 192, 75, 193, 76, 
      194, 77, 195, 78, 196, 79, 197, 80, 
      198, 81, 199, 82, 200, 83, 201, 84, 
      202, 85, 203, 86, 204, 87, 205, 88, 
      206, 89, 207, 90, 208, 91, 209, 92, 
      210, 93, 211, 94, 212, 95, 213, 96, 
      214, 97, 215, 98, 216, 99, 217, 100, 
      218, 101, 219, 102, 220, 103, 221, 104, 
      222, 105, 223, 106, 224, 107, 225, 108, 
      226, 109, 227, 110, 228, 111, 229, 112, 
      230, 113, 231, 114, 232, 115, 233, 116, 
      234, 117, 235, 118, 236, 119, 237, 120, 
      238, 121, 239, 122, 240, 123, 241, 124, 
      242, 125, 243, 126, 244, 127, 245, 128, 
      246, 129, 247, 130, 248, 131, 249, 132, 
      250, 133, 251, 134, 252, 135, 253, 136, 
      254, 137, 255, 138, 256, 139, 257, 140, 
      258, 141, 259, 142, 260, 143, 261, 144, 
      262, 145, 263, 146, 264, 147, 265, 148, 
      266, 149, 267, 150, 268, 151, 269, 152, 
      270, 153, 271, 154, 272, 155, 273, 156, 
      274, 157, 275, 158, 276, 159, 277, 160, 
      278, 161, 279, 162, 280, 163, 281, 164, 
      282, 165, 283, 166, 284, 167, 285, 168, 
      286, 169, 287, 170, 288, 171, 289, 172, 
      290, 173, 291, 174, 292, 175, 293, 176, 
      294, 177, 295, 178, 296, 179, 297, 180, 
      298, 181, 299, 182, 300, 183, 301, 184, 
      302, 185, 303, 186, 304, 187, 305, 188, 
      306, 189, 307, 190, 308, 191, 309, 192, 
      310, 193, 311, 194, 312, 195, 313, 196, 
      314, 197, 315, 198, 316, 199, 317, 200, 
      318, 201, 319, 202, 320, 203, 321, 204, 
      322, 205, 323, 206, 324, 207, 325, 208, 
      326, 209, 327, 210, 328, 211, 329, 212, 
      330, 213, 331, 214, 332, 215, 333, 216, 
      334, 217, 335, 218, 336, 219, 337, 220, 
      338, 221, 339, 222, 340, 223, 341, 224, 
      342, 225, 343, 226, 344, 227, 345, 228, 
      346, 229, 347, 230, 348, 231, 349, 232, 
      350, 233, 351, 234, 352, 235, 353, 236, 
      354, 237, 355, 238, 356, 239, 357, 240, 
      358, 241, 361
   };
}
