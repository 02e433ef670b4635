package com.cyvalor.fileshare;

import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

/**
 * CreateFavoriteFolder's screen for a stored favorite. It starts with the favorite's name and
 * extensions (the extras id, name and ext_name), and saving updates that favorite.
 */
public class ChangeFavoriteFolder extends CreateFavoriteFolder {
	private int favoriteId;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.modify_favorite_folder);
		favoriteId = getIntent().getIntExtra("id", -1);
		((TextView) findViewById(R.id.tv_fliter_name)).setText(getIntent().getStringExtra("name"));
		List<String> extNames = getIntent().getStringArrayListExtra("ext_name");
		if (extNames != null) {
			selectedAdapter.getExts().addAll(extNames);
		}
	}

	@Override
	protected long storeFavorite(FavoriteFolderStore store, FavoriteFolder favorite) {
		favorite.id = favoriteId;
		return store.updateFavoriteFolder(favorite);
	}
}
