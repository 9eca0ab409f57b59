// Stand-in for FML's IConfigSpec: a config description that the ModContainer loads from a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Loads the values from the file, creating it with the defaults when absent. */
    void acceptConfig(Path file);
}
