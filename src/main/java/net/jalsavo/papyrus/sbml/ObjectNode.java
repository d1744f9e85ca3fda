package net.jalsavo.papyrus.sbml;

/**
 * Element node for objects that adds nothing to ElementNode except a public constructor.
 */
public class ObjectNode extends ElementNode {

	public ObjectNode(long nativeNode) {
		super(nativeNode);
	}
}
