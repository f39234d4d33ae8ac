/*
 * Fish record extending the shared item fields with a family and description texts. It adds no
 * image, colour or download logic.
 */
package cz.selvibex.atlascore.data;

public class ItemFishDTO  extends ItemBaseDTO implements Cloneable {
    public String Family;
    public String DescValue;
    public String DescBiotope;
    public String DescReproduction;
    public String DescFood;

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
