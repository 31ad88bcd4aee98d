/*
 * Lazily loads named resources into a shared array and keeps them until releaseAll unloads them.
 */
package game;

import app.resource.Resource;

public final class ResourceCache {
   private static Resource[] cache;
   private static final String[] resourceNames = new String[]{"ui", "menu", "micon", "menubord", "load", "loading", "mainmenu", "miscbig", "smallgame", "head", "teach", "n97"};

   /**
    * Loads on first request; index must be 0 to 11, and index 10 is "teach".
    */
   public static Resource get(int index) {
      if (cache == null) {
         cache = new Resource[resourceNames.length];
      }

      if (cache[index] == null) {
         cache[index] = Resource.loadResource(resourceNames[index], -1);
      }

      return cache[index];
   }

   /**
    * Unloads each loaded entry and clears its slot, so a later get reloads it.
    */
   public static void releaseAll() {
      if (cache != null) {
         for(int index = 0; index < cache.length; ++index) {
            if (cache[index] != null) {
               cache[index].unload(true);
               cache[index] = null;
            }
         }

      }
   }
}
