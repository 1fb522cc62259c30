package unnamed;

import base.extension.tmpl4stage.INode;
import base.extension.tmpl4stage.StageLayout.Attrib;

/**
 * indexed tree without layouts
 */
public class IndexedFragment extends Fragment
{

	public IndexedFragment() {
		//empty indexed map
	}

	public IndexedFragment(final INode root) {
		this.root = root;
		registerTree(root);
	}

	/**
	 * Registers the whole subtree in pre-order; a duplicate id replaces the earlier node.
	 */
	private final void registerTree(final INode node) {
		addNode(node);
		for (final INode current : node) {
			registerTree(current);
		}

	}

	/**
	 * Does not effect the visibility, the node and all child nodes are no longer in the data structure.
	 * @param node
	 */
	public synchronized void removeNode(final INode node) {
		final INode parent = node.getParent();
		if (parent != null) {
			parent.removeChild(node);
		}

		unregisterNode(node);

		// The detached node still holds its children, so descendants can still be found.
		for (final INode child : getDescendants(node)) {
			unregisterNode(child);
		}
	}

	/**
	 * Changes only the node; subclasses also update the layouts.
	 */
	public void addAttribute(final INode node, final Attrib attrib) {
		node.attribute(attrib);
	}

	public void removeAttribute(final INode node, final Attrib attrib) {
		node.removeAttribute(attrib);
	}
}
