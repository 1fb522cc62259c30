/*
 * Indexes a tree of nodes by id and maps nodes and sprites to stage layouts, then walks the tree
 * to gather descendants or sprites and attach animations to their sprites. Callers fill the maps
 * through addNode and the put methods. unregisterNode drops a node from the id index and both
 * node-keyed layout maps, but leaves layoutsBySprite untouched. The static helpers work on any
 * subtree and need no instance.
 */
package unnamed;

import ani.Sprite;

import base.extension.tmpl4stage.INode;
import base.extension.tmpl4stage.StageLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Fragment {

	/**
	 * Ids must be non-empty; adding a second node with an id already present replaces the first in
	 * this index.
	 */
	public final Map<String, INode> nodesById = new HashMap<String, INode>();
	public final Map<INode, base.extension.tmpl4stage.StageLayout> layoutsByNode = new HashMap<INode, base.extension.tmpl4stage.StageLayout>();
	public final Map<Sprite, base.extension.tmpl4stage.StageLayout> layoutsBySprite = new HashMap<Sprite, base.extension.tmpl4stage.StageLayout>();
	/**
	 * Keyed like layoutsByNode but holds the nested layout a node owns, not the layout the node
	 * sits in.
	 */
	public final Map<INode, base.extension.tmpl4stage.StageLayout> secondaryLayouts = new HashMap<INode, base.extension.tmpl4stage.StageLayout>();

	public INode root;

	public synchronized void addNode(INode node) {
		if (node != null) {
			// A null node is ignored without error, while a node with a null or empty id is
			// rejected.
			if (node.getId() == null || node.getId().length() <= 0)
				throw new IllegalArgumentException("Node without id [" + node + "]");
			nodesById.put(node.getId(), node);
		}
	}

	public synchronized void unregisterNode(INode node) {
		// Removal goes by id, so if another node has since taken the same id, that node's index
		// entry is the one dropped.
		nodesById.remove(node.getId());
		layoutsByNode.remove(node);
		secondaryLayouts.remove(node);
	}

	public INode getNode(String nodeId) {
		return nodesById.get(nodeId);
	}

	public Sprite getSprite(String nodeId) {
		final INode node = getNode(nodeId);
		return node != null ? node.getSprite() : null;
	}

	public void putLayout(INode node, base.extension.tmpl4stage.StageLayout layout) {
		layoutsByNode.put(node, layout);
	}

	public void putSpriteLayout(Sprite sprite, base.extension.tmpl4stage.StageLayout layout) {
		layoutsBySprite.put(sprite, layout);
	}

	public void putSecondaryLayout(INode node, base.extension.tmpl4stage.StageLayout layout) {
		secondaryLayouts.put(node, layout);
	}

	public base.extension.tmpl4stage.StageLayout getLayout(INode node) {
		return layoutsByNode.get(node);
	}

	public base.extension.tmpl4stage.StageLayout getLayoutById(String nodeId) {
		// An unknown id makes getNode return null, and HashMap then looks up the null key, which
		// yields null unless a layout was stored under null.
		return layoutsByNode.get(getNode(nodeId));
	}

	public base.extension.tmpl4stage.StageLayout getSpriteLayout(Sprite sprite) {
		return layoutsBySprite.get(sprite);
	}

	public base.extension.tmpl4stage.StageLayout getSecondaryLayout(INode node) {
		return secondaryLayouts.get(node);
	}

	public base.extension.tmpl4stage.StageLayout getSecondaryLayoutById(String nodeId) {
		return secondaryLayouts.get(getNode(nodeId));
	}

	public INode getRoot() {
		return root;
	}

	public boolean hasNode(String nodeId) {
		return getNode(nodeId) != null;
	}

	public static List<INode> getDescendants(INode node) {
		return getDescendantsById(node, (String[]) null);
	}

	public List<INode> getDescendantsById(String rootNodeId, String... excludeIds) {
		return getDescendantsById(getNode(rootNodeId), excludeIds);
	}

	/**
	 * Depth-first pre-order: each child comes before its own descendants, and rootNode itself is
	 * not included. An excluded id skips the whole subtree under that node. Example: root with
	 * children A (holding A1) and B, excluding "A", gives [B]. A null excludeIds array excludes
	 * nothing.
	 */
	public static List<INode> getDescendantsById(INode rootNode, String... excludeIds) {
		final List<INode> nodes = new ArrayList<INode>();
		if (rootNode != null) {
			outer:
			for (final INode current : rootNode) {
				if (excludeIds != null) {
					for (final String id : excludeIds) {
						if (id.equals(current.getId())) continue outer;
					}
				}
				nodes.add(current);
				nodes.addAll(getDescendantsById(current, excludeIds));
			}
		}
		return nodes;
	}

	public List<INode> getDescendantNodes(String rootNodeId) {
		return getDescendants(getNode(rootNodeId));
	}

	/**
	 * Same pre-order walk, but collects sprites and skips nodes without one; the root's own sprite
	 * is left out. A null root returns an immutable empty list, so callers must not add to that
	 * result.
	 */
	public static List<Sprite> collectSprites(INode root) {
		if (root == null) return Collections.emptyList();
		final List<Sprite> result = new ArrayList<Sprite>();
		for (final INode current : root) {
			final Sprite sprite = current.getSprite();
			if (sprite != null)
				result.add(sprite);
			result.addAll(collectSprites(current));
		}
		return result;
	}

	// ── Animation / Layout helpers ────────────────────────────────────────────

	public void applyToRoot(FieldAnimation effect) {
		applyEffect(getRoot(), effect);
	}

	public void applyEffect(String nodeId, Animation effect) {
		applyEffect(getNode(nodeId), effect);
	}

	public void applyEffects(String nodeId, Animation[] effects) {
		applyEffects(getNode(nodeId), effects);
	}

	public static void applyEffect(INode root, Animation effect) {
		applyEffects(root, new Animation[] {effect});
	}

	public static void applyEffects(INode root, Animation[] effects) {
		// getDescendants always returns a new ArrayList, so the root can be appended here; its
		// sprite gets the effects last, after all descendants.
		final List<INode> nodes = getDescendants(root);
		if (root != null)
			nodes.add(root);

		applyEffects(nodes, effects);
	}

	/**
	 * Every sprite's context receives the same array instance; nodes without a sprite are skipped.
	 */
	public static void applyEffects(List<INode> nodes, Animation[] effects) {
		for (final INode current : nodes) {
			final Sprite sprite = current.getSprite();
			if (sprite != null) {
				sprite.ctx.addAnimation(effects);
			}
		}
	}

	/**
	 * Unlike applyEffects, this goes through setAnimation with the single effect rather than
	 * addAnimation.
	 */
	public static void applyEffect(List<INode> root, Animation effect) {
		for (final INode current : root) {
			final Sprite sprite = current.getSprite();
			if (sprite != null) {
				sprite.ctx.setAnimation(effect);
			}
		}
	}
	
	@Override
	public String toString() {
		return String.format("Fragment [root=%s]", root);
	}

	/**
	 * Removes through the iterator so the list can shrink during the loop; a node is dropped on
	 * its first matching prefix. A null prefixes array leaves the list unchanged.
	 */
	public static void removeWithPrefix(List<INode> lines2, String... prefixes) {
		if (prefixes != null) {
			for (final Iterator<INode> iter = lines2.iterator(); iter.hasNext();) {
				final INode current = iter.next();
				for (final String prefix : prefixes) {
					if (current.getId().startsWith(prefix)) {
						iter.remove();
						break;
					}
				}
			}
		}
	}
}
