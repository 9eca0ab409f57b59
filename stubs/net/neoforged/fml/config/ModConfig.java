// Stand-in for FML's ModConfig: only its Type enum is used.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type {
        CLIENT
    }
}
