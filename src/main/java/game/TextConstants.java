/*
 * Copies three GameData strings into labels at class load; debug and sound start off.
 */
package game;

import game.core.GameData;

public final class TextConstants {
   public static String labelA = GameData.packageId;
   public static String labelB = GameData.packagePrice;
   public static String labelC = GameData.deviceModel;
   public static final boolean debugMode;
   public static boolean soundOn;

   static {
      debugMode = false;
      soundOn = false;
   }
}
