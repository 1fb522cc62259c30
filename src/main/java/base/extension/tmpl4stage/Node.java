/*
 * Holds one node of a tree: an optional sprite, a free-form attribute list, anchor and alignment
 * points, a parent link and an ordered child list. Children enter through addNodes, insert or
 * addAllNodes. Each of these rejects a node with a null or empty id, or the node itself, and then
 * points the child's parent at this node. The id starts as this object's identity hash in decimal
 * and is replaced by the sprite's id whenever a sprite is set. The builder-style methods return
 * this, so calls chain.
 */
package base.extension.tmpl4stage;

import ani.AlignmentPoint;
import ani.Sprite;
import ani.layout.Orientation;

import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import unnamed.AnimationList;

/**
 * Works best instantiated with a Sprite. Can be created without a sprite, child
 * nodes are appended to the list of childs using add()
 */

// < Simple container implementation
public class Node implements INode {


	/**
	 * Live list returned by getAttributes. Every with* helper appends here through addAttribute,
	 * so orientations, points, insets, integers and stage attributes mix in call order.
	 */
	private final List<Object> attribs = new ArrayList<Object>();
	private Sprite sprite;
	
	/**
	 * Default id, so a node without a sprite still passes a parent's non-empty id check in
	 * addNodes or insert.
	 */
	private String _id = System.identityHashCode(this)+"";

	// < Child nodes
	private final List<INode> childs = new ArrayList<INode>();
	// < Parent node
	private INode parent;
	/**
	 * Anchor point, set via anchor()
	 */
	private AlignmentPoint anchor;
	/**
	 * Alignment point, set via align()
	 */
	private AlignmentPoint alignment;
	

	/**
	 * s must not be null, since sprite(s) reads its context and id. The children then go through
	 * the same checks as addNodes.
	 */
	public Node(Sprite s, INode... nodes) {
		sprite(s);
		addNodes(nodes);
	}

	/**
	 * id() throws IllegalArgumentException when the given id is null or empty.
	 */
	public Node(String id) {
		this();
		this.id(id);
	}

	public Node() {
		sprite = null;
	}
	
	@Override
	public Sprite getSprite(){
		return sprite;
	}

	public Node withAttribute(Object attr) {
		return addAttribute(attr);
	}

	/**
	 * Duplicates are not checked: adding the same object twice stores it twice, and List.remove in
	 * removeAttributeItem drops only the first equal entry.
	 */
	public Node addAttribute(Object attr) {
		attribs.add(attr);
		return this;
	}
	
	public Node removeAttributeItem(Object attr){
		attribs.remove(attr);
		return this;
	}

	public Node withOrientation(Orientation orientation) {
		return addAttribute(orientation);

	}

	public Node withAlignmentPoint(AlignmentPoint ap) {
		return addAttribute(ap);

	}

	public Node withStageAttrib(StageLayout.Attrib sattr) {
		return addAttribute(sattr);
	}

	/**
	 * Adds the given int as an attribute.
	 */
	public Node withIntAttribute(int v) {
		// Boxed so the value fits the Object list; removing it later needs an equal Integer.
		return addAttribute(Integer.valueOf(v));
	}

	public Node withInsets(int top, int left, int bottom, int right) {
		return addAttribute(new Insets( top,  left,  bottom,  right));
	}

	public Node withPoint(int x, int y) {
		return addAttribute(new Point(x,y));
	}

	public Node align(AlignmentPoint p) {
		alignment = p;
		return this;
	}
	
	/**
	 * The sprite gets a new AnimationList context only when it has none, so an existing context is
	 * kept. The node's id is then replaced by the sprite's id, which id() rejects if null or
	 * empty.
	 */
	public Node sprite(Sprite s) {
		this.sprite = s;

		if(s.ctx==null){
			s.ctx = new AnimationList(s);
		}
		
		// < use the sprite's ID as id
		id(sprite.getID());

		return this;
	}

	public Node addNodes(INode ... nodes) {
		for (INode node : nodes) {
			// The checks run per node inside the loop, so when a later node fails, earlier nodes
			// of the same call stay attached.
			if(node.getId()==null||node.getId().length()<=0){
				throw new IllegalArgumentException("Node without id [" + node + "]");
			}
			if(node==this)
				throw new IllegalArgumentException("Can't insert myself [" + node + "]");
			// The child's parent is overwritten; the child is not taken out of any earlier
			// parent's list.
			node.setParent(this);
			childs.add(node);
		}
		return this;
	}

	/**
	 * Inserts the given nodes as childs, starting at index i
	 * 
	 * @param i index of the first inserted node
	 * @param nodes nodes to insert
	 */
	@Override
	public Node insert(int i, INode ... nodes) {
		// Each node goes in at idx, then idx advances, so order is kept: inserting a, b at 1 into
		// [x, y] gives [x, a, b, y]. An index outside 0..size makes ArrayList.add throw
		// IndexOutOfBoundsException.
		int idx  = i;
		for (INode node : nodes) {
			if(node.getId()==null||node.getId().length()<=0){
				throw new IllegalArgumentException("Node without id [" + node + "]");
			}
			if(node==this)
				throw new IllegalArgumentException("Can't insert myself [" + node + "]");
			node.setParent(this);
			childs.add(idx++,node);
		}
		return this;
	}

	public Node id(String id) {
		if (id == null || id.length()<=0)
			throw new IllegalArgumentException("Setting id to null is not allowed");
		this._id = id;
		return this;
	}

	public String getId() {
		return _id;
	}

	public List<Object> getAttributes() {
		return attribs;
	}

	/**
	 * Passes each element to addNodes, so the same id check, self check and parent linking apply.
	 */
	public Node addAllNodes(Collection<INode> nodes) {
		for (INode o : nodes) {
			addNodes(o);
		}
		return this;
	}

	public String toString() {
		return String.format("Node [id=%s, sprite=%s, childs=%s]", getId(), sprite, childs.size());
	}

	@Override
	public void clearChilds() {
		childs.clear();
	}

	public Iterator<INode> iterator() {
		return childs.iterator();
	}

	// >! The list of child elements
	public List<INode> getChilds() {
		// Returns the live list; changes made through it skip the id and self checks and set no
		// parent links.
		return childs;
	}

	@Override
	public void setParent(INode parent) {
		this.parent = parent;
	}

	@Override
	public INode getParent() {
		return parent;
	}

	public int removeChild(INode target) {
		// indexOf uses equals, which Node does not override, so Node children match by identity.
		// An absent target returns -1 and leaves the list unchanged.
		int idx  = childs.indexOf(target);
		if(idx!=-1)
			childs.remove(idx);
		return idx;
	}



	public Node anchor(AlignmentPoint anchor) {
		this.anchor = anchor;
		return this;
	}
	
	@Override
	public AlignmentPoint getAnchor(){
		return anchor;
	}

	@Override
	public AlignmentPoint getAlignment() {
		return alignment;
	}

	@Override
	public INode removeAttribute(Object attr) {
		return removeAttributeItem(attr);
	}

	@Override
	public INode attribute(Object attr) {
		return addAttribute(attr);
	}

	@Override
	public INode addAll(Collection nodes) {
		return addAllNodes(nodes);
	}

	@Override
	public INode add(INode[] node) {
		return addNodes(node);
	}


	
	
	
}
