package sse.ngts.val2legacy.ui;

import sse.ngts.val2legacy.session.Operator;

/**
 * What shows the operators: a field of an operator changed (-1: the whole row), or an event to
 * prompt.
 */
public interface IGUIListener {
  void updateGUIOperInfo(Operator oper, int field);

  void triggerEvent(EventInfo event);
}
