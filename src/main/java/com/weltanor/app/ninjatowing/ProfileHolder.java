package com.weltanor.app.ninjatowing;

import android.content.Context;

/**
 * The root of the skills tree.
 */
public class ProfileHolder extends IconTreeItemHolder
{
	public ProfileHolder(Context context)
	{
		super(context);
	}
}
