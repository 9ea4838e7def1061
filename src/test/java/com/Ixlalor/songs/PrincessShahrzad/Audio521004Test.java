package com.Ixlalor.songs.PrincessShahrzad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio521004Test {

	@Test
	public void launch() {
		ActivityController<Audio521004> c = Robolectric.buildActivity(Audio521004.class).setup();
		Audio521004 a = c.get();
		Intent load = shadowOf(a).getNextStartedService();
		assertNotNull(load);
		ListView list = a.findViewById(R.id.songs);
		assertNotNull(list);
	}
}
