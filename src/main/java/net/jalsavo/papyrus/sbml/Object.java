package net.jalsavo.papyrus.sbml;

/**
 * Holds an object placed on a page (type, rectangle, node and properties) in final fields set once
 * by the constructor.
 */
public class Object {

	private final String mType;
	private final Rect mRect;
	private final Node mNode;
	private final PropMap mProps;
	
	public Object(String type, Rect rect, Node node, PropMap props) {
		mType = type;
		mRect = rect;
		mNode = node;
		mProps = props;
	}
	
	public String getType() {
		return mType;
	}
	
	public Rect getRect() {
		return mRect;
	}
	
	public Node getNode() {
		return mNode;
	}
	
	public PropMap getProps() {
		return mProps;
	}
}
