/*
 * Type whose constructor takes a String but keeps no state.
 */
package app.model;

public class TextHolder {
    public TextHolder(String text) {}
}
