/*
 * Turns key codes into queued characters, or in multi-tap mode into edits of a StringBuffer. Press
 * and release events are stored as (mode, char) pairs in a 60-slot ring buffer. readChar() drains
 * that buffer one event at a time and leaves the event in mode and lastChar. Digit, '*' and '#'
 * keys become their own characters, and other keys go through Mid.charForKey(). In multi-tap mode,
 * digit keys instead cycle through letters loaded from a '^'-separated layout. All public methods
 * except the constructor are synchronized on the instance.
 */
package game;

import game.main.Mid;

public final class MultiTapInput {
   private byte[] modes;
   private char[] chars;
   private short readPos;
   private short writePos;
   public boolean enabled = true;
   public boolean numericEnabled = true;
   public boolean hasChars = false;
   public char lastChar;
   public byte mode;
   public StringBuffer text;
   private char[][] keyTable;
   private long lastPressTime;
   private int lastKey = -1;
   private boolean inMultiTap = false;
   private int maxLength = 0;
   private int multiTapIndex = 0;

   public MultiTapInput(String keyLayout) {
      this.loadKeyTable(keyLayout);
   }

   private void loadKeyTable(String keyLayout) {
      char[][] table = new char[10][];
      // Part k of the layout holds the letters for digit key k; a null part gives that key no
      // letters.
      String[] parts = Dice.split(keyLayout, '^');

      for(int key = 0; key < table.length; ++key) {
         String part;
         if((part = parts[key]) != null) {
            table[key] = new char[part.length()];

            for(int pos = 0; pos < part.length(); ++pos) {
               table[key][pos] = part.charAt(pos);
            }
         } else {
            table[key] = new char[0];
         }
      }

      this.init(table, 60);
      this.inMultiTap = false;
      this.multiTapIndex = 0;
      // text starts null and must be assigned before a multi-tap key arrives, since cycleKey()
      // reads and appends to it.
      this.text = null;
   }

   public final synchronized void discard() {
      // Drops all unread events by moving the read position to the write position.
      this.readPos = this.writePos;
      this.hasChars = false;
   }

   private void init(char[][] table, int capacity) {
      this.keyTable = table;
      this.writePos = 0;
      this.readPos = 0;
      this.modes = new byte[capacity];
      this.chars = new char[capacity];
      this.hasChars = false;
   }

   public final synchronized char readChar() {
      if(!this.hasChars) {
         // '\b' signals an empty buffer; mode and lastChar keep their previous values.
         return '\b';
      } else {
         this.mode = this.modes[this.readPos];
         this.lastChar = this.chars[this.readPos];
         this.advance();
         return this.lastChar;
      }
   }

   public final synchronized void onKeyPress(int keyCode) {
      if(!this.enabled) {
         return;
      } else if(this.inMultiTap) {
         this.onMultiTapKey(keyCode);
      } else {
         int digit;
         MultiTapInput target;
         byte eventMode;
         char ch;
         if((digit = keyToDigit(keyCode)) != -1) {
            target = this;
            // Presses are stored with mode 0, releases with mode 1.
            eventMode = 0;
            ch = "0123456789*#".charAt(digit);
         } else {
            char mapped;
            if((mapped = Mid.charForKey(keyCode)) == '\b') {
               return;
            }

            target = this;
            eventMode = 0;
            ch = mapped;
         }

         target.store(eventMode, ch);
      }
   }

   public final synchronized void onKeyRelease(int keyCode) {
      if(!this.numericEnabled | this.inMultiTap) {
         return;
      }

      int digit;
      MultiTapInput target;
      byte eventMode;
      char ch;
      if((digit = keyToDigit(keyCode)) != -1) {
         target = this;
         eventMode = 1;
         ch = "0123456789*#".charAt(digit);
      } else {
         char mapped;
         if((mapped = Mid.charForKey(keyCode)) == '\b') {
            return;
         }

         target = this;
         eventMode = 1;
         ch = mapped;
      }

      target.store(eventMode, ch);
   }

   private synchronized void onMultiTapKey(int keyCode) {
      int digit;
      char mapped;
      if((digit = keyToDigit(keyCode)) != -1) {
         this.cycleKey(digit);
      } else if((mapped = Mid.charForKey(keyCode)) != '\b') {
         this.store((byte)0, mapped);
      }
   }

   private void cycleKey(int key) {
      long now = System.currentTimeMillis();
      // Only keys 0-9 have rows, so '*' and '#' (10 and 11) do nothing here.
      if(key >= 0 && key < this.keyTable.length && this.keyTable[key].length > 0) {
         // A new letter starts on a different key, after 1000 ms, or for a key with a single
         // letter; if text is at maxLength, its last character is replaced. Example: for letters
         // "abc", quick presses give a, b, c, then a.
         if(key != this.lastKey || this.lastPressTime + 1000L <= now || this.keyTable[key].length <= 1) {
            this.multiTapIndex = 0;
            if(this.text.length() >= this.maxLength) {
               this.text.deleteCharAt(this.maxLength - 1);
            }
         } else {
            // Same key pressed again within a second: replace the last character with the next one
            this.removeLast();
            this.multiTapIndex = (this.multiTapIndex + 1) % this.keyTable[key].length;
         }

         this.text.append(this.keyTable[key][this.multiTapIndex]);
         this.lastPressTime = now;
         this.lastKey = key;
      }
   }

   private static int keyToDigit(int keyCode) {
      // Key codes are the character codes of '0'-'9', '*' and '#'. The result indexes
      // "0123456789*#", e.g. 42 gives 10, which is '*'.
      switch(keyCode) {
      case 35:
         return 11;
      case 42:
         return 10;
      case 48:
         return 0;
      case 49:
         return 1;
      case 50:
         return 2;
      case 51:
         return 3;
      case 52:
         return 4;
      case 53:
         return 5;
      case 54:
         return 6;
      case 55:
         return 7;
      case 56:
         return 8;
      case 57:
         return 9;
      default:
         return -1;
      }
   }

   private void removeLast() {
      if(this.text.length() > 0) {
         this.text.deleteCharAt(this.text.length() - 1);
      }

   }

   private void store(byte eventMode, char ch) {
      // Writes do not check readPos, so unread events beyond the 60 slots overwrite the oldest
      // ones.
      this.modes[this.writePos] = eventMode;
      this.chars[this.writePos] = ch;
      ++this.writePos;
      if(this.writePos == this.chars.length) {
         this.writePos = 0;
      }

      this.hasChars = true;
   }

   private void advance() {
      ++this.readPos;
      if(this.readPos == this.chars.length) {
         this.readPos = 0;
      }

      // The buffer is empty exactly when the read position has caught up with the write position.
      this.hasChars = this.readPos != this.writePos;
   }
}
