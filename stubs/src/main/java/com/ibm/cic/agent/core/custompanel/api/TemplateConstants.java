// Stand-in for the installer's custom-panel API: widget looks.
package com.ibm.cic.agent.core.custompanel.api;

public class TemplateConstants {
	public enum LabelStyle { BOLD }

	public enum LayoutType { HORIZONTAL }

	public enum TextStyle { DIRECTORY, PASSWORD, FILE }

	public enum Alignment { BEGINNING }

	public enum ContainerStyle { BORDER }
}
