package com.evravex.spconnect3;

// Set the list selection after a fragment item is selected.
class DeferredSelection implements Runnable {

    final CalendarFragment owner;
    final int position;

    DeferredSelection(CalendarFragment owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    public void run() {
        // Selects two rows above the target so the item is not pinned to the very top of the
        // agenda list.
        owner.agendaList.setSelection(position - 2);
    }

    ;

}
