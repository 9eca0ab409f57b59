// Stand-in for FML's IExtensionPoint: marker for objects a mod registers on its ModContainer.
package net.neoforged.fml;

public interface IExtensionPoint {
}
