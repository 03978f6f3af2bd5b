// Stand-in for the roblet API library (org.roblet), which cannot be had here:
// only the members this project calls.
package org.roblet;

/**
 * Marks the interfaces a server offers to roblets.
 */
public interface Unit
{
}
