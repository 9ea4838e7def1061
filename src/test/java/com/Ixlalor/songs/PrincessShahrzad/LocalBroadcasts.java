package com.Ixlalor.songs.PrincessShahrzad;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/** LocalBroadcastManager keeps one static instance: a fresh one keeps earlier tests' receivers away. */
final class LocalBroadcasts {

	static void reset() throws ReflectiveOperationException {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
