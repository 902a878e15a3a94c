/*
 * Holds one int id, icon, in a mutable static field.
 */
package tech.velvivan.meditation_2c_flutter;

public final class R$drawable {
   public static int icon = 2131165349;
}
