package unnamed;

import base.extension.tmpl4stage.INode;

/**
 * Supplies the tree that a fragment attaches as its root.
 */
public interface RootProvider
{
	// returns the root node of the tree
	public INode getRoot();
}
