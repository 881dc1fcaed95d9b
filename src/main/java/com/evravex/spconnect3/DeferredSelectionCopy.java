package com.evravex.spconnect3;

// Set the list selection after a fragment item is selected.	
class DeferredSelectionCopy implements Runnable {

	final CalendarFragment owner;
	final int position;
			
	DeferredSelectionCopy(CalendarFragment owner, int position) {
		this.owner = owner;
		this.position = position;
	}
	
	public void run() {
		// Offsets by two rows so the chosen item shows with some context above it.
		owner.agendaList.setSelection(position-2);
	};
								
}
