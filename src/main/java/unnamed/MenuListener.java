/*
 * Callbacks for a menu being shown, gaining or losing focus, and hidden.
 */
package unnamed;

public interface MenuListener {
   void onShow();

   void onFocus(boolean focused);

   void onHide();
}
