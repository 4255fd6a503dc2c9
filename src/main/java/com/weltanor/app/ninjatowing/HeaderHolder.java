package com.weltanor.app.ninjatowing;

import android.content.Context;

/**
 * A folder row of the skills tree: its icon glyph and its name.
 */
public class HeaderHolder extends IconTreeItemHolder
{
	public HeaderHolder(Context context)
	{
		super(context);
	}
}
