package com.drabevan.app.controllers;

import java.util.ArrayList;

/**
 * Keeps local model changes that can be undone as a group. revert() undoes them in the order they
 * were added and then empties the list.
 */
class LocalModelActionsController {
	interface IModelAction {
		void revert();
	}

	protected ArrayList<IModelAction> mActions = new ArrayList<>();

	/**
	 * Matches the exact runtime class only, not subclasses. Returns the first match, or null if
	 * none. With no match, removeAction(Class) removes nothing.
	 */
	public IModelAction findAction(Class<?> cls) {
		IModelAction currentAction = null;
		for (IModelAction action : mActions) {
			if (action.getClass() == cls) {
				currentAction = action;
				break;
			}
		}
		return currentAction;
	}

	public void addAction(IModelAction action) {
		mActions.add(action);
	}

	public void removeAction(Class<?> cls) {
		removeAction(findAction(cls));
	}

	public void removeAction(IModelAction action) {
		mActions.remove(action);
	}

	public void revert() {
		for (IModelAction action : mActions) {
			action.revert();
		}
		mActions.clear();
	}
}
