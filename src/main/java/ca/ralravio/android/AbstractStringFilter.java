/*
 * Converts an input node to a string with the subclass's readString, then optionally passes it
 * through one chained StringFilter. start chooses that filter from the numeric option: 0 gives
 * ZeroLengthFilter and a positive n gives TruncateFilter(n).
 */
package ca.ralravio.android;

public abstract class AbstractStringFilter extends BaseStringConverter {

	StringFilter next=null;
	protected abstract String readString(InputNode node);

	@Override
	public String convert(InputNode node) {
		String result = readString(node);
		if (next == null) {
			return result;
		} else {
			return next.read(result);
		}
	}

	@Override
	public void start() {
		String conf = getOption();
		if (conf!=null) {
			try {
				// A non-numeric or negative option leaves next null, so convert returns
				// readString's result unchanged.
				int numeric = Integer.parseInt(conf);
				if (numeric == 0) {
					next = new ZeroLengthFilter();
				} else if (numeric > 0) {
					next = new TruncateFilter(numeric);
				}
			} catch (NumberFormatException ignored) {
			}
		}
	}
}
