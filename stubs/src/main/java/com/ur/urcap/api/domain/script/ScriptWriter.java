// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.domain.script;

/** Collects the lines of a robot program; toString gives the script. */
public class ScriptWriter {
	private final StringBuilder script = new StringBuilder();

	public void globalVariable(String name, String expression) {
		appendLine("global " + name + " = " + expression);
	}

	public void assign(String name, String expression) {
		appendLine(name + " = " + expression);
	}

	public void appendLine(String line) {
		script.append(line).append('\n');
	}

	@Override
	public String toString() {
		return script.toString();
	}
}
