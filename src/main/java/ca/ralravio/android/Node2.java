/*
 * Tree nodes that each keep a link to their parent. ROOT has no parent. subdivide and slice create
 * child nodes of this node.
 */
package ca.ralravio.android;

abstract class Node2 {
   static final Node2 ROOT = new Subdivision(null, 0, 0);
   private final Node2 parent;

   Node2(Node2 parent) {
      this.parent = parent;
   }

   final Node2 getParent() {
      return this.parent;
   }

   final Node2 subdivide(int first, int second) {
      return new Subdivision(this, first, second);
   }

   final Node2 slice(int first, int second) {
      return new Slice(this, first, second);
   }

   abstract void write(Sink sink, byte[] data);
}
