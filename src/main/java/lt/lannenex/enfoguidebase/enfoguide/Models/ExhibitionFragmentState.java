/*
 * Mutable holder for a search text, empty by default, and an open exhibition id, 0 by default.
 */
package lt.lannenex.enfoguidebase.enfoguide.Models;

public class ExhibitionFragmentState {

    public String SearchText = "";
    public int OpenExhibitionId;

    public ExhibitionFragmentState()
    {
    }
}
