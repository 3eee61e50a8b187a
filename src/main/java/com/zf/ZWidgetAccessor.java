package com.zf;

/**
 * Holds the interpreter for intents that come from the home-screen widget.
 */
public class ZWidgetAccessor {
	private IntentInterpreter intentInterpreter;

	public void setIntentInterpreter(IntentInterpreter intentInterpreter) {
		this.intentInterpreter = intentInterpreter;
	}
}
