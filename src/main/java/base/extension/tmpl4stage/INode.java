package base.extension.tmpl4stage;

import ani.AlignmentPoint;
import ani.Sprite;

import java.util.Collection;
import java.util.List;

/**
 * A tree node; iterating it walks its direct children only, in list order.
 */
public interface INode extends java.lang.Iterable<INode> {

	public Sprite getSprite();

	public List<Object> getAttributes();

	/**
	 * Appends children and makes this node their parent; returns this for chaining.
	 */
	public INode add(INode... node);

	public INode addAll(Collection<INode> nodes);

	/**
	 * Inserts the given nodes as childs, starting at index i
	 * 
	 * @param i index of the first inserted node
	 * @param n nodes to insert
	 */
	public Node insert(int i, INode... n);

	public String getId();

	public void clearChilds();

	public List<INode> getChilds();

	public void setParent(INode parent);

	public INode getParent();

	/**
	 * Removes a reference to a child node.
	 * 
	 * @param target
	 * @return index of target in List childs
	 */
	public int removeChild(INode target);

	public AlignmentPoint getAnchor();

	public AlignmentPoint getAlignment();

	public INode removeAttribute(Object attr);

	public INode attribute(Object attr);
}
