/*
 * Node container that passes drawing and resizing on to an ordered child list and keeps each
 * child's parent pointer in step with its membership. addChild detaches a child from its previous
 * group before adopting it, and removeChild resets the node it drops.
 */
package ca.ralravio.android;

import java.util.ArrayList;

public class NodeGroup extends Node {
    public NodeGroup() {
        super();
    }

    public NodeGroup(int width, int height) {
        super(width, height);
    }

    public NodeGroup(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public ArrayList<Node> children = new ArrayList<>();

    @Override
    public void draw(DrawContext ctx) {
        // The group draws itself first, then its children draw in list order.
        super.draw(ctx);
        int size = children.size();
        for ( int i = 0; i < size; i++)
            children.get(i).draw(ctx);
    }

    @Override
    public void reset() {
        children.clear();
        super.reset();
    }

    public ArrayList<Node> getChildren() {
        return children;
    }

    public void addChild(Node child) {
        children.add(child);
        // Any previous parent must be a NodeGroup, or this cast throws ClassCastException.
        if ( child.getParent() != null )
            ((NodeGroup)child.getParent()).removeChild(child);
            // Runs unconditionally after the if, so every added child is parented to this group.
            child.setParent(this);
    }

    public void clearChildren() {
        children.clear();
    }

    public void refreshAll() {
        if ( children == null) return;
        for ( int i = 0, s = children.size(); i < s; i ++) {
            if (children.get(i) instanceof NodeGroup)
                ((NodeGroup)children.get(i)).refreshAll();
        }
    }

    // Walks up the parent chain and returns the topmost RootGroup, or null if there is none.
    public RootGroup getRoot() {
        Node parent = getParent();
        // With the chain A(RootGroup) > B(RootGroup) > this, root is overwritten at each RootGroup
        // and ends as A.
        RootGroup root = this instanceof RootGroup ? (RootGroup)this : null;
        while(parent != null) {
            Node next = parent.getParent();
            if (parent instanceof RootGroup)
                root = (RootGroup)parent;
            parent = next;
        }
        return root;
    }

    @Override
    public void resize(int nWidth, int nHeight) {
        // The group resizes itself first, so children receive its resulting width and height
        // rather than the raw arguments.
        super.resize(nWidth, nHeight);

        int size = children.size();
        for ( int i = 0; i < size; i++)
            children.get(i).resize(getWidth(), getHeight());
    }

    public void addChildren(Node ...child) {
        for ( Node node : child )
            addChild(node);
    }

    public void removeChild(Node node) {
        children.remove(node);
        node.reset();
    }
}
