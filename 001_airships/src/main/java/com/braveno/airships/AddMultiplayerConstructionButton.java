/*
 * Multiplayer counterpart of AddConstructionButton. It uses the same AddMission callback and
 * budget filter, but takes its bonuses, coat of arms, flip and side from the
 * MultiplayerSetupIntent.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class AddMultiplayerConstructionButton extends UniScreen.Button {
	public final ShipType type;
	
	public AddMultiplayerConstructionButton(ShipType type) {
		this.type = type;
	}

	@Override
	public boolean visible(UniScreen us) {
		if (!(us.intent instanceof MultiplayerSetupIntent)) {
			return false;
		}
		MultiplayerSetupIntent mpsi = (MultiplayerSetupIntent) us.intent;
		return mpsi.shipTypes.contains(type);
	}

	@Override
	public boolean enabled(UniScreen us) {
		// Disabled once ready is sent or while another tool is active. With oneShipOnly, it is
		// also disabled once the fleet holds a ship.
		return !((MultiplayerSetupIntent) us.intent).readySent
				&& us.tool == UniScreen.NAVIGATE
				&& (!((MultiplayerSetupIntent) us.intent).oneShipOnly || us.setupFleet.size() < 1);
	}

	@Override
	public String text(UniScreen us) {
		return Lang._t("Add_" + type.name());
	}
	
	@Override
	public void click(Input in, UniScreen us) {
		MultiplayerSetupIntent msi = (MultiplayerSetupIntent) us.intent;
		// The tier value 100000 selects standard bonuses instead of a tier's bonuses.
		BonusSet bonuses = msi.techTier == 100000 ? Tech.getStandardBonuses() : Tech.getBonusesForTier(msi.techTier);
		ShipHelperWidget shw = ShipHelperWidget.get(type, us.g.getBestCOA(), bonuses, null, 0, 0);
		// XOR reverses the side's flip for immobile types. For example, a flipped side gives a
		// flipped airship but an unflipped building.
		boolean flipped = ((MultiplayerSetupIntent) us.intent).flipped ^ !type.mobile;
		ConstructionBackend cbe = ShipEditorUtils.shipsList(type, shw);
		FileScreen fs = new FileScreen(
				cbe,
				new AddConstructionButton.AddMission(us.g, us, flipped, null, ((MultiplayerSetupIntent) us.intent).flipped ? 1 : 0, type, cbe),
				shw,
				new PriceInlineInfo(shw, null),
				type.name());
		fs.enabledFilter = new AffordableFilter(msi.remainingBudget(us), shw, null);
		us.g.s = fs;
	}
}
