package xcnf.core.parser;

/**
 * Element of a circular doubly linked list. The list is held by a head element that carries no content: appended
 * elements go in before the head, so the head's successor is the first element and its predecessor the last.
 */
public class DoubleLinkedList {
  /**
   * A new element is an empty list of its own, so next and back are never null.
   */
  private DoubleLinkedList next = this;
  private DoubleLinkedList back = this;

  /** @return the following element; after the last one this is the head */
  public final DoubleLinkedList next() {
    return next;
  }

  /** @return the preceding element; before the first one this is the head */
  public final DoubleLinkedList back() {
    return back;
  }

  /** @return the first element of the list headed by this element, or this head if the list is empty */
  public final DoubleLinkedList firstOf() {
    return next;
  }

  /** Appends an element at the end of the list headed by this element. */
  public final void append(DoubleLinkedList element) {
    // The new element's links are taken from the old last element before back is overwritten. An
    // element still in another list is not unlinked from it.
    element.next = this;
    element.back = back;
    back.next = element;
    back = element;
  }
}
