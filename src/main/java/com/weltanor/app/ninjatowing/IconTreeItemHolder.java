/*
 * Renders each tree node as one 18sp TextView showing its icon string resource followed by its
 * text.
 */
package com.weltanor.app.ninjatowing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

/**
 * A tree row of an icon glyph (a string resource) and a text.
 */
public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem>
{
	public IconTreeItemHolder(Context context)
	{
		super(context);
	}

	@Override
	public View createNodeView(TreeNode node, IconTreeItem value)
	{
		TextView view = new TextView(context);
		view.setTextSize(18);
		view.setText(context.getString(value.icon) + " " + value.text);
		return view;
	}

	/**
	 * icon is a string resource ID, not a drawable, because the row draws it as text.
	 */
	public static class IconTreeItem
	{
		public int icon;
		public String text;

		public IconTreeItem(int icon, String text)
		{
			this.icon = icon;
			this.text = text;
		}
	}
}
