// Stand-in for Getui's GTCmdMessage: the result of a command (set tag, feedback) sent to the push
// service. The push stand-in sends no command results; the type is what the app's service handles.
package com.igexin.sdk.message;

public class GTCmdMessage {
	private final int action;

	public GTCmdMessage(int action) {
		this.action = action;
	}

	public int getAction() { return action; }
}
