// Stand-in for Minecraft's VertexConsumer (com.mojang.blaze3d.vertex): receives vertices; nothing is drawn.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int color);
}
