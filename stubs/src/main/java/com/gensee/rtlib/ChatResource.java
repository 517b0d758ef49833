/*
 * Stand-in for the Gensee SDK (no registry serves it): the chat's resources. Nothing here shows
 * Gensee's chat, so there is nothing to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
	public static void initChatResource(Context context) {
	}
}
