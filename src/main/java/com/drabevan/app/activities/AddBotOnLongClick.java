package com.drabevan.app.activities;

import com.drabevan.app.Utils;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.network.PokerServer;

class AddBotOnLongClick implements Runnable {
	final TableActivity$58 outer;
	final SeatModel seatModel;

	AddBotOnLongClick(TableActivity$58 outer, SeatModel seatmodel) {
		this.outer = outer;
		seatModel = seatmodel;
	}

	@Override
	public void run() {
		Utils.logWarning((new StringBuilder()).append("Button long clicked: ")
				.append(seatModel.id).toString());
		synchronized (outer.this$0.mApp) {
			PokerServer server = outer.this$0.mApp
					.getServer();
			String name = Utils.BOT_NAMES[Utils.BOTS_ADDED
					% Utils.BOT_NAMES.length];
			Utils.BOTS_ADDED = Utils.BOTS_ADDED + 1;
			long chipsAmount = outer.this$0.mModel.isTournament ? outer.this$0.mModel.sitAndGoInfo.startingStack
					: outer.this$0.mModel.cashGameInfo.defaultBuyIn
							* outer.this$0.mModel.cashGameInfo.bb;
			server.addBot(seatModel.id, chipsAmount);
		}
	}
}
