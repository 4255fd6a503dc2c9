package com.weltanor.app.ninjatowing;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.unnamed.b.atv.model.TreeNode;

/**
 * A skill row: checking it selects the node and tells UpdateSkills, which asks for the years of
 * experience of a new skill.
 */
public class SelectableItemHolder extends TreeNode.BaseNodeViewHolder<String>
{
	Globals globals = Globals.getInstance();
	CheckBox checkBox;

	public SelectableItemHolder(Context context)
	{
		super(context);
	}

	@Override
	public View createNodeView(final TreeNode node, String value)
	{
		checkBox = new CheckBox(context);
		checkBox.setText(value);
		checkBox.setChecked(node.isSelected());
		checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				node.setSelected(checkBox.isChecked());
				globals.treeSelectionChanged++;
				if (checkBox.isChecked()) { globals.NodeClicked(node); }
			}
		});
		return checkBox;
	}

	@Override
	public void toggleSelectionMode(boolean editModeEnabled)
	{
		checkBox.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
		checkBox.setChecked(mNode.isSelected());
	}
}
