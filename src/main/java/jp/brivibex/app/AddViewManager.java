/*
 * Holds a close-click handler whose body currently does nothing.
 */
package jp.brivibex.app;

public class AddViewManager {

    public void clickedClose() {

    }
}
