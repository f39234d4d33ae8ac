/*
 * One audio source with its accompanying texts under string keys.
 */
package cz.selvibex.atlascore.data;

import java.util.HashMap;

public class ItemMp3DTO {
    public String Source;
    public HashMap<String, String> Texts;

    public ItemMp3DTO(){
        this.Texts = new HashMap<>();
    }
}
