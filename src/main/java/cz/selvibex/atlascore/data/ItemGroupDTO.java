/*
 * A group entry shown in lists. Its colour is set once at construction from the group id, and the
 * atlas kind it belongs to is stored with it.
 */
package cz.selvibex.atlascore.data;

import cz.selvibex.atlascore.AtlasNum;
import cz.selvibex.atlascore.Utils;

public class ItemGroupDTO extends ItemDTO {
    public int BackgroundColor;
    public AtlasNum AtlasType;

    public ItemGroupDTO(int id, String title, AtlasNum atlasType){
        super(id, title);

        BackgroundColor = Utils.getColorByGroup(id);
        AtlasType = atlasType;
    }
}
