// Stand-in for the outside utility library: replacement written for this project.
package sse.ngts.common.dispose;

/** Something that releases what it holds. */
public interface Disposable {
  void dispose();
}
