package unnamed;

/**
 * The party: every hero sprite, which of them have joined, and which one leads on the map.
 */
public final class PartyManager {
	public Npc[] members;
	/** Index into members of the hero who walks on the map. */
	public int leaderIndex;
	/** 1 = in the party, 0 = not, per member. */
	public int[] joined;

	public PartyManager(Npc[] members) {
		this.members = members;
		this.joined = new int[members.length];
	}

	/**
	 * New game: only the hero with id heroId has joined, and he leads.
	 */
	public final void init(int heroId) {
		for (int i = 0; i < this.members.length; i++) {
			// If no member has heroId, nobody has joined and leaderIndex keeps its old value.
			if (this.members[i].id == heroId) {
				this.leaderIndex = i;
				this.joined[i] = 1;
			} else {
				this.joined[i] = 0;
			}
		}
	}

	/**
	 * The member joins; he leads if the current leader is not in the party.
	 */
	public final void addMember(int index) {
		this.joined[index] = 1;
		// The current leader keeps the lead as long as he is in the party.
		if (this.joined[this.leaderIndex] != 1) {
			this.leaderIndex = index;
		}
	}

	public final void removeMember(Npc member) {
		for (int i = 0; i < this.members.length; i++) {
			if (this.members[i] == member) {
				this.removeMemberAt(i);
				return;
			}
		}
	}

	/**
	 * The member leaves; if he led, the first member still in the party leads.
	 */
	public final void removeMemberAt(int index) {
		this.joined[index] = 0;
		if (index == this.leaderIndex) {
			// If nobody is left in the party, leaderIndex stays on the member who just left.
			for (int i = 0; i < this.joined.length; i++) {
				if (this.joined[i] == 1) {
					this.leaderIndex = i;
					break;
				}
			}
		}
	}

	/**
	 * The member fights with the party from now on; the leader stays.
	 */
	public final void enterFight(int index) {
		// Unlike addMember, this never hands over the lead.
		this.joined[index] = 1;
	}

	public final void leaveFight(int index) {
		this.joined[index] = 0;
	}
}
