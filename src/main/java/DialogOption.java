/**
 * Pairs a command label with an lcdui Command type constant for Dialog.
 */
public class DialogOption {
	private String name;
	int cmdType;

	public DialogOption(String name, int cmdType) {
		this.name = name;
		this.cmdType = cmdType;
	}

	public String getName() {
		return name;
	}

	public int getCmdType() {
		return cmdType;
	}
}
