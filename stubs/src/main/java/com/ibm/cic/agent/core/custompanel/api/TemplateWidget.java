// Stand-in for the installer's custom-panel API: a widget; the stand-in shows widgets as text lines.
package com.ibm.cic.agent.core.custompanel.api;

import com.ibm.cic.agent.core.custompanel.api.TemplateCustomPanel.UserData;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a widget's kind, label, bound data, choice value, looks and children, set by chainable
 * calls; print walks the tree.
 */
public class TemplateWidget {
	String kind;
	final String label;
	final UserData data;
	/** What choosing this widget (radio button, list item, check box) stores in the bound data. */
	final String value;
	private String description;
	private boolean enabled = true;
	private boolean triggerUpdate;
	private final List<Object> looks = new ArrayList<Object>();
	final List<TemplateWidget> children = new ArrayList<TemplateWidget>();

	TemplateWidget(String kind, String label, UserData data, String value) {
		this.kind = kind;
		this.label = label;
		this.data = data;
		this.value = value;
	}

	<T extends TemplateWidget> T add(T child) {
		children.add(child);
		return child;
	}

	TemplateWidget look(Object look) {
		looks.add(look);
		return this;
	}

	public TemplateWidget enabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public TemplateWidget description(String description) {
		this.description = description;
		return this;
	}

	public TemplateWidget style(Enum<?> style) {
		return look(style);
	}

	public TemplateWidget horizontalAlign(TemplateConstants.Alignment alignment) {
		return look(alignment);
	}

	public TemplateWidget horizontalVerticalFill(boolean fill) {
		return fill ? look("FILL") : this;
	}

	public TemplateWidget triggerUpdate(boolean triggerUpdate) {
		this.triggerUpdate = triggerUpdate;
		return this;
	}

	public boolean getTriggerUpdate() {
		return triggerUpdate;
	}

	// The installer's side.

	public UserData getUserData() {
		return data;
	}

	public List<TemplateWidget> getChildren() {
		return children;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** One line per widget, children indented; "*" marks the choice that the owner's data holds. */
	public void print(PrintStream out, String indent, UserData owner) {
		StringBuilder line = new StringBuilder(indent).append(kind);
		if (label != null)
			line.append(" \"").append(label.replace("\n", "\\n")).append('"');
		if (value != null)
			line.append(" (").append(value).append(owner != null && value.equals(owner.getValue()) ? ") *" : ")");
		if (!looks.isEmpty())
			line.append(' ').append(looks);
		if (!enabled)
			line.append(" disabled");
		if (description != null)
			line.append(" - ").append(description);
		if (data != null)
			line.append(" -> ").append(data.getKey());
		out.println(line);
		for (TemplateWidget child : children)
			child.print(out, indent + "  ", data != null ? data : owner);
	}
}
