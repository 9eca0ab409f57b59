// Stand-in for Minecraft's ProfilerFiller (net.minecraft.util.profiling): named profiler sections.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String name);

    void pop();
}
