/*
 * Pairs a numeric id with a display title.
 */
package cz.selvibex.atlascore.data;

public class ItemDTO {
    public int Id;
    public String Title;

    public ItemDTO(int id, String title){
        this.Id = id;
        this.Title = title;
    }
}
