/*
 * Resolves lengths and font sizes for a node by passing this resolver's fixed native handle, the
 * node's native handle, a unit string and a property name to native code.
 */
package net.jalsavo.papyrus.sbml;

public class UnitResolver {
	private final long mNativeUnitResolver;
	
	// Constructors
	protected UnitResolver(long nativeUnitResolver) {
		mNativeUnitResolver = nativeUnitResolver;
	}

	// Operations
	public float resolveLength(Node node, String unit, String property) {
		// The node must not be null, because its handle is read before the native call.
		return nativeResolveLength(mNativeUnitResolver, node.mNativeNode, unit, property);
	}
	
	public float resolveFontSize(Node node, String unit, String property) {
		return nativeResolveFontSize(mNativeUnitResolver, node.mNativeNode, unit, property);
	}
	
	// Native Methods
	private native float nativeResolveLength(long nativeUnitResolver, long nativeNode, String unit, String property);
	private native float nativeResolveFontSize(long nativeUnitResolver, long nativeNode, String unit, String property);
}
