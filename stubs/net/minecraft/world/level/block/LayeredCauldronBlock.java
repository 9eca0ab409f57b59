// Stand-in for Minecraft's LayeredCauldronBlock (net.minecraft.world.level.block): a cauldron holding 1..3 levels.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LayeredCauldronBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 3);

    public LayeredCauldronBlock(String name) {
        super(name, true);
        // Default level 3 here; Minecraft's default is 1.
        property(LEVEL, 3);
    }
}
