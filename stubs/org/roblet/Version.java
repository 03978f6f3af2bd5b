// Stand-in for the roblet API library (org.roblet), which cannot be had here:
// only the members this project calls.
package org.roblet;

/**
 * Names the product.
 */
public final class Version
{
	public static final String mfs_strProduct = "Roblet server tools";
}
