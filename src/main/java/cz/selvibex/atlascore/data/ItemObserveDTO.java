/*
 * One observation: an item id, a GPS string and a note.
 */
package cz.selvibex.atlascore.data;

public class ItemObserveDTO {
    public int Id;
    public String GPS;
    public String Note;
}
