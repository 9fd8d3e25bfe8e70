package com.jalnetia.resmd.actionprovider;

import android.content.Context;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * Action-bar entry of the image viewer that offers the metadata display levels of its source as a
 * submenu of single-choice items, the selected level checked. Item i has the id Menu.FIRST + i.
 */
public class MetadataDisplayActionProvider extends ActionProvider {

	/**
	 * Gives the levels, in menu order, and is told the index the user picks.
	 */
	public interface MetadataDisplaySource {
		int getSelectedMetadataDisplayIndex();

		String[] getMetadataDisplayMenuList();

		void onMetadataDisplaySelected(int itemIndex);
	}

	private MetadataDisplaySource source;

	public MetadataDisplayActionProvider(Context context) {
		super(context);
	}

	/**
	 * Without a source the entry has no submenu.
	 */
	public void setMetadataDisplaySource(MetadataDisplaySource source) {
		this.source = source;
	}

	@Override
	public View onCreateActionView() {
		// Shown as a plain menu entry; the levels are in the submenu.
		return null;
	}

	@Override
	public boolean hasSubMenu() {
		return source != null;
	}

	/**
	 * Rebuilt each time the submenu opens, so the check follows the source's current level.
	 */
	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		subMenu.clear();
		String[] levels = source.getMetadataDisplayMenuList();
		for (int i = 0; i < levels.length; i++) {
			final int index = i;
			MenuItem item = subMenu.add(Menu.NONE, Menu.FIRST + i, i, levels[i]);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					source.onMetadataDisplaySelected(index);
					return true;
				}
			});
		}
		subMenu.setGroupCheckable(Menu.NONE, true, true);
		MenuItem selected = subMenu.findItem(Menu.FIRST + source.getSelectedMetadataDisplayIndex());
		if (selected != null) {
			selected.setChecked(true);
		}
	}
}
