package unnamed;

import ani.Sprite;
import ani.Stage;
import ani.layout.Orientation;

import base.extension.tmpl4stage.INode;
import base.extension.tmpl4stage.StageLayout;
import base.extension.tmpl4stage.StageLayout.Attrib;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment whose nodes are also laid out on a stage, with nested StageLayouts mirroring the tree.
 */
public class StageFragment extends IndexedFragment
{
	private final Stage stage;

	public StageFragment(final Stage stage) {
		this.stage = stage;
	}

	/**
	 * The resize listener keeps the root layout matching the stage bounds and relayouts only when
	 * setBounds reports a change.
	 */
	public void attachRoot(final RootProvider generator) {
		this.root = generator.getRoot();
		final StageLayout rootLayout = new StageLayout("root");
		stage.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (e.getSource() instanceof Component) {
					final Component boundable = (Component) e.getSource();
					if (rootLayout.setBounds(boundable.getX(), boundable.getY(), boundable.getWidth(), boundable.getHeight())) {
						rootLayout.relayout();
					}
				}
			}
		});
		buildLayout(root, null, rootLayout);
		// buildLayout only queues sprites; they are added to the stage here in one step.
		stage.addAllDelayedSprites();
	}

	/**
	 * Registers the node and its layout, then recurses. A leaf with a sprite is added directly;
	 * any other node gets its own nested layout.
	 */
	private final void buildLayout(final INode node, final INode parent, final StageLayout currentLayout) {
		addNode(node);
		putLayout(node, currentLayout);
		final List attributes = node.getAttributes();
		final Sprite sprite = node.getSprite();
		if (sprite != null) {
			applySpriteAlignment(node, sprite);
			stage.addSpriteDelayed(sprite);
		}

		if (sprite != null && node.getChilds().isEmpty()) {
			currentLayout.add(sprite, attributes);
			putSpriteLayout(sprite, currentLayout);
		} else {
			// container nodes and nodes without sprite get a nested layout
			final StageLayout secondLayout = new StageLayout(node.getId());
			applyOrientations(attributes, secondLayout);
			putSecondaryLayout(node, secondLayout);
			currentLayout.add(secondLayout, attributes);

			if (sprite != null) {
				// The container's own sprite is marked Relative inside its nested layout.
				final List spriteAttributes = new ArrayList<Object>();
				spriteAttributes.add(Attrib.Relative);
				secondLayout.add(sprite, spriteAttributes);
				putSpriteLayout(sprite, secondLayout);
			}
			for (final INode current : node) {
				buildLayout(current, node, secondLayout);
			}
		}

	}

	private final void applySpriteAlignment(final INode node, final Sprite sprite) {
		if (node.getAlignment() != null) {
			sprite.setAlignmentPoint(node.getAlignment());
		}
		if (node.getAnchor() != null) {
			sprite.setAttachmentPoint(node.getAnchor());
		}
	}

	/**
	 * When both orientations are listed, Vertical wins because it is applied last.
	 */
	private final void applyOrientations(final List<Object> nesting, final StageLayout nodeLayout) {
		if (nesting.contains(Orientation.Horizontal)) {
			nodeLayout.setOrientation(Orientation.Horizontal);
		}
		if (nesting.contains(Orientation.Vertical)) {
			nodeLayout.setOrientation(Orientation.Vertical);
		}
	}

	/**
	 * Replaces the children of the node with the children of the supplied fragment.
	 * @param parentNodeId
	 * @param newChild
	 */
	public synchronized void replaceNode(final String parentNodeId, final IndexedFragment newChild, final Animation[] unEffects, final Animation[] effects) {
		// The node must exist and have a secondary layout, or this throws.
		final INode oldNode = getNode(parentNodeId);
		final base.extension.tmpl4stage.StageLayout oldLayout = getSecondaryLayout(oldNode);
		// clear
		clearChildren(oldNode, unEffects);
		if (effects != null) {
			applyEffects(newChild.getRoot(), effects);
		}
		// Moves the new fragment's root children under oldNode; the new root itself is not
		// inserted.
		oldNode.addAll(newChild.getRoot().getChilds());
		for (final INode child : oldNode.getChilds()) {
			buildLayout(child, oldNode, oldLayout);
		}

	}

	/**
	 * Inserts the root of the supplied fragment into the node.
	 * @param parentNode
	 * @param newChild
	 */
	public synchronized void replaceNode(final INode parentNode, final IndexedFragment newChild) {
		insertFragment(parentNode, newChild, null, null);
	}

	public synchronized void replaceNodeById(final String parentNodeId, final IndexedFragment newChild, final Animation[] unEffects, final Animation[] effects) {
		insertFragment(getNode(parentNodeId), newChild, unEffects, effects);
	}

	/**
	 * Inserts the root of the supplied fragment into the node, replacing a node with the same id.
	 * @param parentNode
	 * @param newChild
	 */
	public synchronized void insertFragment(final INode parentNode, final IndexedFragment newChild, final Animation[] unEffects, final Animation[] effects) {
		// check if already in
		final INode alreadyIn = getNode(newChild.getRoot().getId());
		int index = -1;
		if (alreadyIn != null) {
			index = parentNode.removeChild(alreadyIn);
			detachNode(alreadyIn, unEffects);
		}
		if (index != -1) {
			parentNode.insert(index, newChild.getRoot());
		} else {
			parentNode.add(newChild.getRoot());
		}
		if (effects != null) {
			applyEffects(newChild.getRoot(), effects);
		}
		final StageLayout secondaryLayout = getSecondaryLayout(parentNode);
		buildLayout(newChild.getRoot(), parentNode, secondaryLayout);
	}

	/**
	 * Clears all childs of the node.
	 * Unregisters the child nodes.
	 * @param nodeId
	 */
	public synchronized void clearChildrenById(final String nodeId, final Animation[] effects) {
		clearChildren(getNode(nodeId), effects);
	}

	/**
	 * Clears all childs of the node.
	 * Unregisters the child nodes.
	 * @param node
	 */
	public synchronized void clearChildren(final INode node, final Animation[] effects) {
		// The node needs a secondary layout; a leaf sprite node has none and would throw here.
		final base.extension.tmpl4stage.StageLayout oldLayout = getSecondaryLayout(node);
		// clear
		final List<INode> descendants = getDescendants(node);
		oldLayout.removeAll();
		node.clearChilds();

		for (final INode child : descendants) {
			unregisterNode(child);
			// With effects, sprites stay on the stage for the animations to handle; without, they
			// are removed at once.
			if (effects == null && child.getSprite() != null) {
				stage.removeSprite(child.getSprite());
			}
		}

		if (effects != null) {
			applyEffects(descendants, effects);
		}
	}

	/**
	 * Removes the node and all its child nodes from the composite without
	 * applying animations.
	 * 
	 * @param node
	 */
	@Override
	public synchronized void removeNode(final INode node) {
		detachNode(node, null);
	}

	/**
	 * Removes the node and all its child nodes from the composite. Without
	 * animations the sprites of the descendants are removed from the stage,
	 * otherwise the animations are applied to them.
	 * 
	 * @param node
	 */
	public synchronized void detachNode(final INode node, final Animation[] effects) {
		if (node == null)
			return;
		final INode parent = node.getParent();
		final base.extension.tmpl4stage.StageLayout nodeLayout = getLayout(node);
		final base.extension.tmpl4stage.StageLayout nodeSecondaryLayout = getSecondaryLayout(node);
		if (parent != null) {
			parent.removeChild(node);
		}
		// Checks the node's removal from its parent layout, as a container or as a leaf sprite.
		if (nodeLayout != null && nodeSecondaryLayout != null) {
			nodeLayout.remove(nodeSecondaryLayout);
		}
		if (node.getSprite() != null) {
			// A sprite node is assumed to have a layout; a null nodeLayout throws here.
			nodeLayout.remove(node.getSprite());
			if (effects == null) {
				stage.removeSprite(node.getSprite());
			}
		}

		unregisterNode(node);

		// Descendants are still reachable through the detached node, so they can be unregistered
		// afterwards.
		final List<INode> descendants = getDescendants(node);
		for (final INode child : descendants) {
			unregisterNode(child);
			if (effects == null && child.getSprite() != null) {
				stage.removeSprite(child.getSprite());
			}
		}
		if (effects != null) {
			applyEffects(descendants, effects);
		}
	}

	/**
	 * Hides the sprites of all descendants of the node.
	 * @param nodeId
	 */
	public void hideNodeById(final String nodeId) {
		final INode node = getNode(nodeId);
		hideNode(node);
	}

	public void hideNode(final INode node) {
		for (final Sprite sprite : Fragment.collectSprites(node)) {
			sprite.setVisible(false);
		}
	}

	/**
	 * Returns whether any sprite of the descendants of the node is hidden.
	 * @param nodeId
	 */
	public boolean hasHiddenSprites(final String nodeId) {
		for (final Sprite sprite : Fragment.collectSprites(getNode(nodeId))) {
			if (!sprite.isVisible()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the sprites of all descendants of the node.
	 * @param nodeId
	 */
	public void showNodeById(final String nodeId) {
		final INode node = getNode(nodeId);
		showNode(node);
	}

	/**
	 * Shows the sprites of all descendants of the node.
	 * @param node
	 */
	public void showNode(final INode node) {
		for (final Sprite sprite : Fragment.collectSprites(node)) {
			sprite.setVisible(true);
		}
	}

	/**
	 * Inserts or replaces the node.
	 * The substitution child can contain childs.
	 * @param parentNodeId
	 * @param newChild
	 */
	public synchronized void replaceNodeById(final String parentNodeId, final IndexedFragment newChild) {
		replaceNode(getNode(parentNodeId), newChild);
	}

	public void refreshRoot() {
		// The root must have been built with attachRoot, otherwise the layout is null.
		final base.extension.tmpl4stage.StageLayout rootLayout = getLayout(this.root);
		refreshLayout(rootLayout);
	}

	public void refreshLayout(final base.extension.tmpl4stage.StageLayout rootLayout) {
		rootLayout.relayout();
		stage.addAllDelayedSprites();
		stage.repaint();
	}

	/**
	 * Should not apply FieldAnimation to the child nodes.
	 * @param nodeId
	 */
	public synchronized void detachNodeById(final String nodeId) {
		detachNode(getNode(nodeId), null);
	}

	@Override
	public void addAttribute(final INode node, final Attrib attrib) {
		final base.extension.tmpl4stage.StageLayout nodeLayout = getLayout(node);
		if (nodeLayout != null) {
			final base.extension.tmpl4stage.StageLayout nodeSecondaryLayout = getSecondaryLayout(node);
			if (nodeSecondaryLayout != null) {
				nodeLayout.getAttributes((Boundable) nodeSecondaryLayout).add(attrib);
			}
		}
		if (node.getSprite() != null) {
			// Assumes the sprite was registered by buildLayout; an unknown sprite throws.
			getSpriteLayout(node.getSprite()).getAttributes(node.getSprite()).add(attrib);
		}
		// Avoids adding a duplicate attribute to the node's list.
		if (!node.getAttributes().contains(attrib))
			node.getAttributes().add(attrib);
	}

	@Override
	public void removeAttribute(final INode node, final Attrib attrib) {
		final base.extension.tmpl4stage.StageLayout nodeLayout = getLayout(node);
		if (nodeLayout != null) {
			final base.extension.tmpl4stage.StageLayout nodeSecondaryLayout = getSecondaryLayout(node);
			if (nodeSecondaryLayout != null) {
				nodeLayout.getAttributes((Boundable) nodeSecondaryLayout).remove(attrib);
			}
		}
		if (node.getSprite() != null) {
			getSpriteLayout(node.getSprite()).getAttributes(node.getSprite()).remove(attrib);
		}
		node.getAttributes().remove(attrib);
	}
}
