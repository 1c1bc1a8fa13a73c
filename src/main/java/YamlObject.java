/*
 * Holds a small YAML-like tree of string fields by name and named lists of child objects, and
 * renders it as text. Each object prints as one list item, with its first line starting with "- ".
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class YamlObject {

    /**
     * One value per key; adding a field again replaces it.
     */
    Hashtable fields = new Hashtable();
    /**
     * Maps a name to a Vector of YamlObject, appended in the order added.
     */
    Hashtable children = new Hashtable();

    public String getField(String name) {
	return (String) fields.get(name);
    }

    public void addChild(String name, YamlObject child) {
	YamlObject[] children = new YamlObject[1];
	children[0] = child;
	addChildren(name, children);
    }

    public void addChildren(String name, YamlObject[] children) {
	Vector currentChildren;
	if (this.children.containsKey(name)) {
	    currentChildren = (Vector) this.children.get(name);
	}
	else {
	    currentChildren = new Vector();
	    this.children.put(name, currentChildren);
	}

	for (int i = 0; i < children.length; i++) {
	    currentChildren.addElement(children[i]);
	}
    }

    public void addField(String name, String value) {
	fields.put(name, value);
    }
    
    public String toString() {
	return getYamlData("");
    }

    public String getYamlData(String stripLeft) {
	String result = new String();

	Enumeration i = fields.keys();
	// Hashtable key order is not defined, so which field gets the dash, and the order of the
	// lines, can vary.
	String sep = "- ";
	while (i.hasMoreElements()) {
	    String key = (String) i.nextElement();
	    String value = (String) fields.get(key);
	    result += stripLeft;
	    result += sep + key + ": " + value + "\n";
	    sep = "  ";

	}

	i = children.keys();
	Debug.println(i);
	while (i.hasMoreElements()) {
	    String childName = (String) i.nextElement();
	    Vector childArray = (Vector) children.get(childName);
	    result += stripLeft + sep + childName + ":\n";
	    for (int k = 0; k < childArray.size(); k++) {
		YamlObject child = (YamlObject) childArray.elementAt(k);
		// Children get a fixed four-space prefix, whatever this object's own prefix is.
		result += child.getYamlData("    ");
	    }
	    sep = "  ";
	}

	return result;
    }
}
