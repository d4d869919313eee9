package unnamed;

/**
 * One story script, /res/flash/<k>.txt. Besides the stepNum, step<n> and exit keys that
 * ScriptScene reads through data, it holds npcNum and npc<i> (the actor rows), init (the setup
 * commands) and talk<name> (dialog rows mode|speaker|text|head).
 */
public final class ScriptLoader {
	public TextResource data;

	public ScriptLoader(String path) {
		this.data = new TextResource(path);
	}

	/**
	 * Row i is the comma list under npc<i>. Never null.
	 */
	public final String[][] readRows() {
		int count = this.data.getInt("npcNum");
		// The array always has npcNum rows, read from the keys npc0 to npc<npcNum-1>.
		String[][] rows = new String[count][];
		for (int i = 0; i < count; i++) {
			rows[i] = this.data.getStringArray(new StringBuffer().append("npc").append(i).toString());
		}
		return rows;
	}

	/**
	 * The setup commands under init, or none. Never null.
	 */
	public final String[] readSteps() {
		String[] steps = this.data.getStringArray("init");
		if (steps == null) {
			// An empty array lets callers loop over the steps without a null check.
			return new String[0];
		}
		return steps;
	}

	/**
	 * The rows under talk<name>, each split on '|'; null if the key is absent.
	 */
	public final String[][] loadTalk(String name) {
		String[] talk = this.data.getStringArray(new StringBuffer().append("talk").append(name).toString());
		if (talk == null) {
			return null;
		}
		String[][] rows = new String[talk.length][];
		for (int i = 0; i < talk.length; i++) {
			// A row is meant to have four fields. A '|' inside the text would split it into more.
			rows[i] = GameUtil.split(talk[i], "|");
		}
		return rows;
	}

	public final void close() {
		// Clears the keys parsed into data.
		this.data.clear();
	}
}
