/*
 * Keeps two static stacks of Token menus and turns each frame's key flags into navigation on the
 * top menu of one of them. A tick first rewrites some keys into KEY_FIRE. It then pops, moves the
 * selection or clears, and on a confirm it passes the selected label, trimmed of a '0' as each
 * tick defines, to engine.onEvent. Both stacks are static, so every ScreenHistory instance shares
 * them, and emptying either one resets GameScreen.resetCount.
 */
package game;

import java.util.Vector;

public final class ScreenHistory implements PlayFonts
{
   /**
    * Receives each confirmed label through onEvent.
    */
   public GameScreen engine;
   public static Vector primaryStack;
   public static Vector secondaryStack;

   static
   {
      // Initial capacity 0 with a capacity increment of 1 makes each Vector grow by one slot per
      // push.
      primaryStack = new Vector(0, 1);
      secondaryStack = new Vector(0, 1);
   }

   public ScreenHistory(GameScreen engine)
   {
      this.engine = engine;
   }

   /**
    * The top of a stack is the Vector's last element, so callers must hold a non-empty stack or
    * elementAt(-1) throws.
    */
   static private Token topPrimary()
   {
      return primaryAt(primarySize() - 1);
   }

   static private Token primaryAt(int position)
   {
      return (Token)primaryStack.elementAt(position);
   }

   /**
    * When the pop leaves the stack empty, resetCount goes back to 0, the same as a full clear.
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
    * Resets GameScreen.resetCount on every call, even when the stack was already empty.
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
    * Order matters: the rewrites to KEY_FIRE run before the confirm check at the end, and a pop
    * runs before the move, so UP or DOWN acts on the menu that is on top after the pop.
    */
   public final void tickSecondary()
   {
      // When the focused label contains '0', KEY_RIGHT and KEY_6 are rewritten to KEY_FIRE, so
      // they act as a confirm later in this tick.
      if (topSecondary().labels[topSecondary().index].indexOf("0") != -1)
      {
         if ((GameCanvas.hasKeyFlag(GameCanvas.KEY_RIGHT)) || (GameCanvas.hasKeyFlag(GameCanvas.KEY_6)))
         {
            GameCanvas.keyFlags = GameCanvas.KEY_FIRE;
         }
      }

      // The last remaining menu is never popped, so the back keys do nothing at the root.
      if (secondarySize() > 1)
      {
         if ((GameCanvas.hasKeyFlag(GameCanvas.KEY_LEFT)) || (GameCanvas.hasKeyFlag(GameCanvas.KEY_4)))
         {
            popSecondary();
         }
      }

      // Here KEY_SOFT_LEFT and KEY_5 become a confirm, so they skip the previous/next handling below.
      if ((GameCanvas.hasKeyFlag(GameCanvas.KEY_SOFT_LEFT)) || (GameCanvas.hasKeyFlag(GameCanvas.KEY_5)))
      {
         GameCanvas.keyFlags = GameCanvas.KEY_FIRE;
      }
      else if ((GameCanvas.hasKeyFlag(GameCanvas.KEY_UP)) || (GameCanvas.hasKeyFlag(GameCanvas.KEY_2)))
      {
         topSecondary().previous();
      }
      else if ((GameCanvas.hasKeyFlag(GameCanvas.KEY_DOWN)) || (GameCanvas.hasKeyFlag(GameCanvas.KEY_8)))
      {
         topSecondary().next();
      }

      // Soft-right drops every menu at once rather than going back one level.
      if (GameCanvas.hasKeyFlag(GameCanvas.KEY_SOFT_RIGHT))
      {
         clearSecondary();
      }

      if (GameCanvas.hasKeyFlag(GameCanvas.KEY_FIRE))
      {
         String textLabel = topSecondary().labels[topSecondary().index];

         // Any '0' in the label, not only a trailing one, removes the last character: "Go0"
         // becomes "Go", and "A0B" becomes "A0".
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
    * Same flow as tickSecondary, except that KEY_SOFT_LEFT and KEY_5 confirm directly. Only a trailing '0'
    * is stripped here.
    */
   public final void tickPrimary()
   {
      if (topPrimary().labels[topPrimary().index].indexOf("0") != -1)
      {
         if ((GameCanvas.hasKeyFlag(GameCanvas.KEY_RIGHT)) || (GameCanvas.hasKeyFlag(GameCanvas.KEY_6)))
         {
            GameCanvas.keyFlags = GameCanvas.KEY_FIRE;
         }
      }

      if (primarySize() > 1)
      {
         if ((GameCanvas.hasKeyFlag(GameCanvas.KEY_LEFT)) || (GameCanvas.hasKeyFlag(GameCanvas.KEY_4)))
         {
            popPrimary();
         }
      }

      // UP takes priority, so when UP and DOWN are both set only previous() runs.
      if ((GameCanvas.hasKeyFlag(GameCanvas.KEY_UP)) || (GameCanvas.hasKeyFlag(GameCanvas.KEY_2)))
      {
         topPrimary().previous();
      }
      else
      {
         if ((GameCanvas.hasKeyFlag(GameCanvas.KEY_DOWN)) || (GameCanvas.hasKeyFlag(GameCanvas.KEY_8)))
         {
            topPrimary().next();
         }
      }

      if (GameCanvas.hasKeyFlag(GameCanvas.KEY_SOFT_RIGHT))
      {
         clearPrimary();
      }

      if ((GameCanvas.hasKeyFlag(GameCanvas.KEY_FIRE)) || (GameCanvas.hasKeyFlag(GameCanvas.KEY_SOFT_LEFT)) || (GameCanvas.hasKeyFlag(GameCanvas.KEY_5)))
      {
         String textLabel = topPrimary().labels[topPrimary().index];

         // "Go0" becomes "Go", while "A0B" passes through unchanged.
         if (textLabel.endsWith("0"))
         {
            textLabel = textLabel.substring(0, textLabel.length() - 1);
         }

         applyText(textLabel, topPrimary().index);
      }

      // Clearing here means a KEY_FIRE written by the rewrites never outlasts this tick.
      GameCanvas.clearAllKeyFlags();
   }

   private void applyText(String textLabel, int index)
   {
      engine.onEvent(textLabel);
   }
}
