/*
 * Holds a mutable id and value pair; id starts at -1 until set.
 */
package game;

public final class Slot {
   private int id = -1;
   private int value;

   public final int getId() {
      return this.id;
   }

   public final void setId(int id) {
      this.id = id;
   }

   public final int getValue() {
      return this.value;
   }

   public final void setValue(int value) {
      this.value = value;
   }
}
