import java.util.Vector;

public class YamlParser {
    private String[] yamlLines;

    public YamlParser(String yamlData) {
	// A leading document marker "---" is dropped before splitting into lines.
	if (yamlData.startsWith("---\n")) {
	    yamlData = yamlData.substring(4);
	}

	Tokeniser tokes = new Tokeniser(yamlData, "\n");
	Vector lines = new Vector();
	String s;
	while ((s = tokes.next()) != null) {
	    lines.addElement(s);
	}

	yamlLines = new String[lines.size()];
	lines.copyInto(yamlLines);
    }

    public YamlObject[] parse() throws YamlException {
	return parse(0, 0, yamlLines.length - 1);
    }

    // Current level indent means each line on the same part of the tree
    // has the same number of spaces as currentLevelIndent
    private YamlObject[] parse(int currentLevelIndent, int start, int end)
	    throws YamlException {

	YamlObject next = null;

	Debug.println("Offset: " + currentLevelIndent + ", startLine: " +
		start + ", lastLine: " + end);

	// end is -1 only when there are no lines, which yields an empty result.
	if (end == -1) {
	    return new YamlObject[0];
	}

	boolean list;
	// A first line with "- " at the current indent means a list. The key then starts two
	// characters further in, after the dash.
	if (yamlLines[start].startsWith("- ", currentLevelIndent)) {
	    list = true;
	    currentLevelIndent += 2;
	}
	else {
	    list = false;
	    next = new YamlObject();
	}

	Vector items = new Vector();

	int lineIdx = start;
	while (lineIdx <= end) {
	    int colonPos;
	    String key;
	    String value;

	    if (list) {
		// A dash in the column just before the key starts a new list item; the previous item is
		// saved first.
		if (yamlLines[lineIdx].charAt(currentLevelIndent - 2) == '-') {
		    if (next != null) {
			items.addElement(next);
		    }
		    next = new YamlObject();
		}
	    }

	    colonPos = yamlLines[lineIdx].indexOf(':');
	    if (colonPos == -1) {
		throw new YamlException("Invalid Yaml data");
	    }

	    key = yamlLines[lineIdx].substring(currentLevelIndent, colonPos);
	    value = yamlLines[lineIdx].substring(colonPos + 1).trim();

	    if (value.startsWith("'") && value.length() > 1) {
		// A quoted value loses its first and last characters, and '' becomes an empty string. A
		// lone apostrophe is kept as it is.
		if (value.length() == 2) {
		    value = "";
		} else
		    value = value.substring(1, value.length() - 1);
	    }

	    // A following line with a space at the key column is nested under this key. It is parsed
	    // recursively with the indent of its first line.
	    if (lineIdx != end &&
		    yamlLines[lineIdx + 1].charAt(currentLevelIndent) == ' ') {
		// following lines are nested under this key
		lineIdx++;

		// Search for next line that has the same offset at
		// currentLevelIndent. Once the line doesn't have the same,
		// that is the end of the array
		// or object value
		// of this key & value.
		int nestedStart = lineIdx;
		while (lineIdx <= end &&
			(yamlLines[lineIdx].charAt(currentLevelIndent) == ' ')) {
		    lineIdx++;
		}
		int offset = currentLevelIndent;
		String nestedLine = yamlLines[nestedStart];
		while (nestedLine.charAt(offset) == ' ') {
		    offset++;
		}

		next.addChildren(key, parse(offset, nestedStart, lineIdx - 1));
	    } else {
		next.addField(key, value);
		lineIdx++;
	    }

	}

	if (next != null) {
	    items.addElement(next);
	}

	YamlObject[] result = new YamlObject[items.size()];
	items.copyInto(result);
	return result;

    }
}
