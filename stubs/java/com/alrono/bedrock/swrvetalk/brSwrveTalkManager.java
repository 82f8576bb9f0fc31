/*
 * Stand-in for Bedrock's Swrve Talk in-game messaging, a service that is not rebuilt: it can be
 * activated and deactivated, but it never has a message to show.
 */
package com.alrono.bedrock.swrvetalk;

import com.alrono.bedrock.BedrockInterface;

public class brSwrveTalkManager {
	private boolean m_enabled;

	public brSwrveTalkManager(BedrockInterface parent) {
	}

	public boolean isEnabled() { return m_enabled; }
	public void activate(int restSiteId, String serverURL, String swrveId, String renderMode, String savedDistribution, String iconSharing) { m_enabled = true; }
	public void deactivate() { m_enabled = false; }
	public boolean checkForMessage(String eventName) { return false; }
	public void sendImpressionEvents() { }
	public void update() { }
}
