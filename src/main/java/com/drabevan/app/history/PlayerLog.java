/*
 * Records one seat in a hand, with the player's id, name and stack, written in a fixed binary
 * order through Externalizable and formatted for display through an amount converter.
 */
package com.drabevan.app.history;

import android.content.res.Resources;

import com.drabevan.app.R;
import com.drabevan.app.util.IAmountConverter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PlayerLog implements Externalizable {
	
	private static final long serialVersionUID = 1L;
	
	public long id;
	public String name;
	public long stack;

	public PlayerLog(long id, String name, long stack) {
		this.id = id;
		this.name = name;
		this.stack = stack;
	}
	
	// required for externalizable.
	public PlayerLog() {
	}
	
	public String toStringWithAmount(Resources r, IAmountConverter amountConverter) {
		return r.getString(R.string.DIALOG_HISTORY_PLAYER, name, amountConverter.toFullString(stack));
	}

	/**
	 * Must read the fields in the order writeExternal writes them: id, name, stack.
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// version = 1;
		id = input.readLong();
		name = (String)input.readObject();
		stack = input.readLong();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// version = 1;
		output.writeLong(id);
		output.writeObject(name);
		output.writeLong(stack);
	}
}
