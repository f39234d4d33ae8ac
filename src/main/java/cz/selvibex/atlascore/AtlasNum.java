package cz.selvibex.atlascore;

/**
 * The atlases that share this library. The value is what the atlas_type column stores.
 */
public enum AtlasNum {
    BIRDS(1),
    MAMMALS(2),
    AMPHIBIANS(3),
    FISHES(4);

    private final int value;

    AtlasNum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
