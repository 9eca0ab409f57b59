// Stand-in for Minecraft's MultiBufferSource (net.minecraft.client.renderer): hands out vertex consumers per RenderType.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** Records how many vertices were added for each RenderType; nothing is drawn. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Integer> counts = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            counts.putIfAbsent(renderType, 0);
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    counts.merge(renderType, 1, Integer::sum);
                    return this;
                }

                @Override
                public VertexConsumer setColor(int color) {
                    return this;
                }
            };
        }

        public int vertexCount(RenderType renderType) {
            return counts.getOrDefault(renderType, 0);
        }

        /** Every RenderType asked for, in the order first asked. */
        public List<RenderType> renderTypes() {
            return new ArrayList<>(counts.keySet());
        }
    }
}
