package com.valvitro.martianwatchalerts;

import android.content.Intent;

import java.io.ByteArrayOutputStream;

/**
 * CONFIGURE_MENU from the selected third-party app: puts its menu ("menu_title", "menu_items")
 * on the watch with the menu commands SecondMenuService sends: 35 {2} deletes the menu, 35 {0,
 * count, title, items...} (each zero-terminated, title up to 16, up to 10 items) creates it and
 * 36 {1, 0} shows it. The watch's choice comes back to the app through SpwatchService.
 */
public class ThirdPartyMenuService extends BoundWatchService {

	@Override
	protected void handleIntent(Intent intent) {
		String title = intent.getStringExtra("menu_title");
		String[] items = intent.getStringArrayExtra("menu_items");
		// The old menu is deleted even when the request has no title or items, so such a request
		// just clears the menu.
		mService.writeToTheWatch(35, new byte[] { 2 }, 1);
		if (title == null || items == null || items.length == 0) return;
		// Items past the tenth are dropped; the count byte says how many zero-terminated items
		// follow the title.
		int count = Math.min(items.length, 10);
		ByteArrayOutputStream menu = new ByteArrayOutputStream();
		menu.write(0);
		menu.write(count);
		// Cut to 16 characters before encoding.
		byte[] name = (title.length() > 16 ? title.substring(0, 16) : title).getBytes();
		menu.write(name, 0, name.length);
		menu.write(0);
		for (int i = 0; i < count; i++) {
			byte[] item = items[i].getBytes();
			menu.write(item, 0, item.length);
			menu.write(0);
		}
		mService.writeToTheWatch(35, menu.toByteArray(), menu.size());
		// Sent only after the create command, so the new menu is the one shown.
		mService.writeToTheWatch(36, new byte[] { 1, 0 }, 2);
	}
}
