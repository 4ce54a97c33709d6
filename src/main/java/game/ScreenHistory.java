package game;

import java.util.Vector;

public final class ScreenHistory implements PlayFonts
{
   /**
    * Receives every label chosen from either stack through applyText.
    */
   public GameScreen engine;
   /**
    * Both stacks are static, so all instances share one history. Entries are Tokens, and the last
    * element is the top.
    */
   public static Vector primaryStack;
   public static Vector secondaryStack;

   static
   {
      primaryStack = new Vector(0, 1);
      secondaryStack = new Vector(0, 1);
   }

   public ScreenHistory(GameScreen engine)
   {
      this.engine = engine;
   }

   static private Token topPrimary()
   {
      return primaryAt(primarySize() - 1);
   }

   static private Token primaryAt(int position)
   {
      return (Token)primaryStack.elementAt(position);
   }

   /**
    * Assumes the stack is not empty. Emptying it resets GameScreen.resetCount, just as
    * clearPrimary does.
    */
   static private void popPrimary()
   {
      primaryStack.removeElementAt(primarySize() - 1);

      if (primarySize() == 0)
      {
         GameScreen.resetCount = 0;
      }
   }

   static private void popSecondary()
   {
      secondaryStack.removeElementAt(secondarySize() - 1);

      if (secondarySize() == 0)
      {
         GameScreen.resetCount = 0;
      }
   }

   static private Token topSecondary()
   {
      return secondaryAt(secondarySize() - 1);
   }

   static private Token secondaryAt(int position)
   {
      return (Token)secondaryStack.elementAt(position);
   }

   /**
    * Resets GameScreen.resetCount even when the stack was already empty.
    */
   static public void clearPrimary()
   {
      primaryStack.removeAllElements();
      GameScreen.resetCount = 0;
   }

   static public void clearSecondary()
   {
      secondaryStack.removeAllElements();
      GameScreen.resetCount = 0;
   }

   static private int primarySize()
   {
      return primaryStack.size();
   }

   static private int secondarySize()
   {
      return secondaryStack.size();
   }

   /**
    * Handles one frame of input for the top secondary token. All key flags are cleared at the end,
    * so each press is handled in one tick only.
    */
   public final void tickSecondary()
   {
      // When the focused label contains '0', flags 4 and 1024 are rewritten to 8, so they act as a
      // confirm later in this tick.
      if (topSecondary().labels[topSecondary().index].indexOf("0") != -1)
      {
         if ((GameCanvas.hasKeyFlag(4)) || (GameCanvas.hasKeyFlag(1024)))
         {
            GameCanvas.keyFlags = 8;
         }
      }

      // Back never removes the bottom entry, so one token always remains here.
      if (secondarySize() > 1)
      {
         if ((GameCanvas.hasKeyFlag(524288)) || (GameCanvas.hasKeyFlag(256)))
         {
            popSecondary();
         }
      }

      // Here 32768 and 512 become a confirm, so they skip the previous/next handling below.
      if ((GameCanvas.hasKeyFlag(32768)) || (GameCanvas.hasKeyFlag(512)))
      {
         GameCanvas.keyFlags = 8;
      }
      else if ((GameCanvas.hasKeyFlag(1)) || (GameCanvas.hasKeyFlag(64)))
      {
         topSecondary().previous();
      }
      else if ((GameCanvas.hasKeyFlag(2)) || (GameCanvas.hasKeyFlag(4096)))
      {
         topSecondary().next();
      }

      if (GameCanvas.hasKeyFlag(16384))
      {
         clearSecondary();
      }

      if (GameCanvas.hasKeyFlag(8))
      {
         String textLabel = topSecondary().labels[topSecondary().index];

         // Removes the last character of a label that contains '0' before it is sent.
         if (textLabel.indexOf('0') != -1)
         {
            textLabel = textLabel.substring(0, textLabel.length() - 1);
         }
         topSecondary();

         applyText(textLabel, topSecondary().index);
      }

      GameCanvas.clearAllKeyFlags();
   }

   /**
    * Same flow as tickSecondary, except that 32768 and 512 confirm directly. Only a trailing '0'
    * is stripped here.
    */
   public final void tickPrimary()
   {
      if (topPrimary().labels[topPrimary().index].indexOf("0") != -1)
      {
         if ((GameCanvas.hasKeyFlag(4)) || (GameCanvas.hasKeyFlag(1024)))
         {
            GameCanvas.keyFlags = 8;
         }
      }

      if (primarySize() > 1)
      {
         if ((GameCanvas.hasKeyFlag(524288)) || (GameCanvas.hasKeyFlag(256)))
         {
            popPrimary();
         }
      }

      if ((GameCanvas.hasKeyFlag(1)) || (GameCanvas.hasKeyFlag(64)))
      {
         topPrimary().previous();
      }
      else
      {
         if ((GameCanvas.hasKeyFlag(2)) || (GameCanvas.hasKeyFlag(4096)))
         {
            topPrimary().next();
         }
      }

      if (GameCanvas.hasKeyFlag(16384))
      {
         clearPrimary();
      }

      if ((GameCanvas.hasKeyFlag(8)) || (GameCanvas.hasKeyFlag(32768)) || (GameCanvas.hasKeyFlag(512)))
      {
         String textLabel = topPrimary().labels[topPrimary().index];

         if (textLabel.endsWith("0"))
         {
            textLabel = textLabel.substring(0, textLabel.length() - 1);
         }

         applyText(textLabel, topPrimary().index);
      }

      GameCanvas.clearAllKeyFlags();
   }

   /**
    * The index is ignored. Only the label text reaches the engine.
    */
   private void applyText(String textLabel, int index)
   {
      engine.onEvent(textLabel);
   }
}
