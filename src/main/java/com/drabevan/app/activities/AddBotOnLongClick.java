/*
 * Adds a bot to the seat this action was built for, run when the seat is long-clicked, picking a
 * name and a chip count from the table model.
 */
package com.drabevan.app.activities;

import com.drabevan.app.Utils;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.network.PokerServer;

class AddBotOnLongClick implements Runnable {
	final TableActivity activity;
	final SeatModel seatModel;

	AddBotOnLongClick(TableActivity activity, SeatModel seatModel) {
		this.activity = activity;
		this.seatModel = seatModel;
	}

	@Override
	public void run() {
		Utils.logWarning((new StringBuilder()).append("Button long clicked: ")
				.append(seatModel.id).toString());
		synchronized (activity.mApp) {
			PokerServer server = activity.mApp
					.getServer();
			// Names cycle through BOT_NAMES by a shared counter, so after the last name the first
			// one repeats.
			String name = Utils.BOT_NAMES[Utils.BOTS_ADDED
					% Utils.BOT_NAMES.length];
			Utils.BOTS_ADDED = Utils.BOTS_ADDED + 1;
			// Tournament tables seat the bot with the starting stack; cash tables use defaultBuyIn
			// big blinds, e.g. 100 × 2 = 200 chips.
			long chipsAmount = activity.mModel.isTournament ? activity.mModel.sitAndGoInfo.startingStack
					: activity.mModel.cashGameInfo.defaultBuyIn
							* activity.mModel.cashGameInfo.bb;
			server.addBotWithName(seatModel.id, chipsAmount, name);
		}
	}
}
