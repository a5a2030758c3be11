package com.gensee.rtlib;

import android.content.Context;

/**
 * Stand-in for the Gensee SDK's ChatResource. The SDK loads its chat resources here; this app
 * has no chat, so there is nothing to load.
 */
public class ChatResource {
	public static void initChatResource(Context context) {
	}
}
