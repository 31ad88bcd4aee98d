/*
 * Holds global flags set once at class load: supported true, active false, mode 2.
 */
package game;

public final class GameFlags {
   public static final boolean supported;
   public static boolean active;
   private static int mode;

   static {
      Runtime.getRuntime().totalMemory();
      supported = true;
      active = false;
      mode = 2;
   }
}
