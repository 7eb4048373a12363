/*
 * Immutable record of moving itemCount items from one position to another, exposed only through
 * getters.
 */
package lt.lannenex.enfoguidebase.enfoguide.Models;

public class MovePosition {
    private int positionFrom;
    private int positionTo;
    private int itemCount;

    public MovePosition(int positionFrom, int positionTo, int itemCount) {
        this.positionFrom = positionFrom;
        this.positionTo = positionTo;
        this.itemCount = itemCount;
    }

    public int getPositionFrom() {
        return positionFrom;
    }

    public int getPositionTo() {
        return positionTo;
    }

    public int getItemCount() {
        return itemCount;
    }
}
