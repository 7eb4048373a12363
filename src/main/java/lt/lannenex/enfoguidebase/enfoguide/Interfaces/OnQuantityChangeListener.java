/*
 * Single no-argument callback that carries no data, fired when some quantity changes.
 */
package lt.lannenex.enfoguidebase.enfoguide.Interfaces;

public interface OnQuantityChangeListener {
    public void onQuantityChanged();
}
