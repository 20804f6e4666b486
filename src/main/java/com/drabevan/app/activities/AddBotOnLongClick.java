package com.drabevan.app.activities;

import com.drabevan.app.Utils;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.network.PokerServer;

class AddBotOnLongClick implements Runnable {
	final TableActivity outer;
	final SeatModel seatModel;

	AddBotOnLongClick(TableActivity outer, SeatModel seatmodel) {
		this.outer = outer;
		seatModel = seatmodel;
	}

	@Override
	public void run() {
		Utils.logWarning((new StringBuilder()).append("Button long clicked: ")
				.append(seatModel.id).toString());
		synchronized (outer.mApp) {
			PokerServer server = outer.mApp
					.getServer();
			String name = Utils.BOT_NAMES[Utils.BOTS_ADDED
					% Utils.BOT_NAMES.length];
			Utils.BOTS_ADDED = Utils.BOTS_ADDED + 1;
			long chipsAmount = outer.mModel.isTournament ? outer.mModel.sitAndGoInfo.startingStack
					: outer.mModel.cashGameInfo.defaultBuyIn
							* outer.mModel.cashGameInfo.bb;
			server.addBotWithName(seatModel.id, chipsAmount, name);
		}
	}
}
